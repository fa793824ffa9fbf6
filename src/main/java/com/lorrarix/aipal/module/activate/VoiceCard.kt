/*
 * Holds the activation state of one voice card, identified by its index, and forwards each state
 * change to a single registered listener. The card implements the same listener interface, so
 * whatever drives activation calls its on-methods. Each of these sets the state and re-dispatches
 * it with the card's own index, ignoring the index passed in. Registering a listener replays the
 * current state at once; a new card starts as under development.
 */
package com.lorrarix.aipal.module.activate

import com.lorrarix.aipal.module.activate.ActivateManager.IStatusListener
import com.lorrarix.aipal.utils.Ability
import com.lorrarix.aipal.utils.LogUtil

class VoiceCard(private val mIndex:Int) : IStatusListener {

    @Ability
    private val mVersion = when (mIndex) {
        0 -> 1
        1 -> 5
        2 -> 7
        else -> 1
    }

    private var mState = State.UnderDevelopment

    /**
     * Only one listener is held, so registering again replaces the previous one.
     */
    private var mListener: IStatusListener? = null

    fun registerListener(listener:IStatusListener) {
        mListener = listener
        dispatchState()
    }

    fun removeStatusListener(){
        mListener = null
    }

    private fun changeState(state: State){
        mState = state
        dispatchState()
    }

    /**
     * With no listener this only logs; the state is kept and replayed on the next
     * registerListener.
     */
    private fun dispatchState() {
        LogUtil.d(TAG,"dispatchState: mState=$mState, mIndex=$mIndex")
        if (mListener != null) {
            when(mState){
                State.UnderDevelopment->{
                    mListener!!.onUnderDevelopment(mIndex)
                }
                State.UnActivated->{
                    mListener!!.onToBeActivated(mIndex)
                }
                State.Activating->{
                    mListener!!.onActivating(mIndex)
                }
                State.Activated->{
                    mListener!!.onActivated(mIndex)
                }
            }
        }
    }

    override fun onUnderDevelopment(cardIndex: Int) {
        changeState(State.UnderDevelopment)
    }

    override fun onToBeActivated(cardIndex: Int) {
        changeState(State.UnActivated)
    }

    override fun onActivating(cardIndex: Int) {
        changeState(State.Activating)
    }

    override fun onActivated(cardIndex: Int) {
        changeState(State.Activated)
    }

    companion object{
        private const val TAG = "VoiceCard"
    }

    private enum class State{
        UnderDevelopment, UnActivated, Activated, Activating,
    }
}
