/*
 * Empty fragment-to-activity event hooks; MainActivity2 subclasses them per fragment and overrides
 * only what that fragment raises.
 */
package com.lorrarix.aipal.view2;

import android.os.Bundle;

public class OnFragmentEventCallback{

    void onClickQA(){

    }

    void onClickBottomTips(){

    }

    void onClickListItem(Bundle bundle){

    }

    void onClickPolicy(String type){

    }

    void hasNewVersion(boolean has){

    }

    void onClickBack(){

    }

}
