/*
 * Hosts the article view held by App inside fl_main: every resume attaches it to that container,
 * and the first time the fragment is shown after being hidden the view's layout is reset once.
 * isResumed is a public static flag other code can read, set on resume and cleared on stop and
 * destroy.
 */
package com.lorrarix.aipal.view2;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.lorrarix.aipal.App;
import com.lorrarix.aipal.R;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

@ContentView(R.layout.fragment_article)
public class ArticleFragment extends Fragment {
    @ViewInject(R.id.fl_main)
    FrameLayout fl_main;
    public static boolean isResumed = false;
    private boolean needReset = true;

    public ArticleFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return x.view().inject(this, inflater, container);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // needReset limits the reset to the first reveal; later show and hide transactions skip
        // it.
        if (!hidden && needReset) {
            needReset = false;
            App.getInstance().getIArticle().resetLayout();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        // If App holds no article view yet, the container stays empty until a later resume.
        if (App.getInstance().getIArticle() != null) {
            App.getInstance().getIArticle().attachToView(fl_main);
        }
        Log.i("ArticleFragment", "onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        isResumed = false;
    }
}
