/*
 * Replaces an activity's standard action bar with a custom layout that holds a title, a back
 * button and an exit button. Callers set the title and, optionally, a back target class, then call
 * show(). show() reads both values only once, so they must be set before it runs. The exit button
 * always opens MainView and finishes the current activity. The back button opens the target class
 * and leaves the current activity on the back stack.
 */
package com.garrazo.garagemate.commonclass;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garrazo.garagemate.MainView;
import com.garrazo.garagemate.R;
import com.garrazo.garagemate.impl.GMActionBarImpl;

public class GMActionBar implements GMActionBarImpl {
    private ActionBar actionBar;
    private View actionBarLayout;
    private Button abExitButton;
    private Button abBackButton;
    private TextView abTitleTextView;
    private String title;
    private int visibility;
    private Activity activity;

    /**
     * When this is null, show() hides the back button.
     */
    private Class targetBackPage;


    public GMActionBar(Activity activity) { this.activity = activity; }


    @Override
    public void show() {

        // The layout is inflated without a parent and then attached through setCustomView. After
        // that, its child ids can be found with activity.findViewById, which the lookups below
        // depend on.
        actionBarLayout = activity.getLayoutInflater().inflate(R.layout.action_bar, null);
        actionBar = activity.getActionBar();
        // Turning off the home icon and the built-in title, and turning on custom display, makes
        // the inflated layout the only thing the bar shows.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setCustomView(actionBarLayout);

        if (targetBackPage != null) {
            abBackButton = (Button) activity.findViewById(R.id.abBackButton);
            abBackButton.setVisibility(View.VISIBLE);
        }
        else {
            abBackButton = (Button) activity.findViewById(R.id.abBackButton);
            // INVISIBLE, rather than GONE, keeps the button's space in the layout, and an
            // invisible view also receives no clicks.
            abBackButton.setVisibility(View.INVISIBLE);
        }

        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "fonts/helvetica_neue.otf");
        abTitleTextView = (TextView) activity.findViewById(R.id.abTitleTextView);
        // If setTitle was never called, the title is null, and setText(null) leaves the title view
        // empty.
        abTitleTextView.setText(getTitle());
        abTitleTextView.setTypeface(tf, Typeface.BOLD);

        abExitButton = (Button) activity.findViewById(R.id.abExitButton);
        abExitButton.setOnClickListener(onAbExitButtonClick);

        // The back listener is attached even when the button is hidden, but it can only fire after
        // a target was set, because only then is the button visible.
        abBackButton = (Button) activity.findViewById(R.id.abBackButton);
        abBackButton.setOnClickListener(onAbBackButtonClick);


    }

    /**
     * This listener is created when the object is constructed, so it already exists when show()
     * attaches it.
     */
    private View.OnClickListener onAbExitButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                onAbExitButtonClickHandler(false);
        }
    };

    /**
     * The flag is sent as the string "true" or "false", not as a boolean extra, so the receiving
     * screen has to read it as a string. The exit button always passes false, so only direct
     * callers can pass true.
     */
    public void onAbExitButtonClickHandler(boolean shouldTriggerClick) {
        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(activity, R.anim.fade_in, R.anim.fade_out).toBundle();

        Intent toMainViewIntent = new Intent(activity, MainView.class);
        toMainViewIntent.putExtra("shouldTriggerClickString", (shouldTriggerClick) ? "true":"false");
        activity.startActivity(toMainViewIntent, bndlanimation);
        // Finishing the activity after starting MainView removes the current screen from the back
        // stack.
        activity.finish();
    }

    private View.OnClickListener onAbBackButtonClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
                onAbBackButtonClickHandler();
        }
    };

    public void onAbBackButtonClickHandler() {
        Bundle bndlanimation = ActivityOptions.makeCustomAnimation(activity, R.anim.slide_in_right, R.anim.slide_out_right).toBundle();
        // Unlike the exit handler, this one does not call finish(), so pressing system Back from
        // the target returns to this activity.
        Intent toBackViewIntent = new Intent(activity, targetBackPage);
        activity.startActivity(toBackViewIntent, bndlanimation);
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public Class getTargetBackPage() {
        return targetBackPage;
    }

    @Override
    public void setTargetBackPage(Class targetBackPage) {
        this.targetBackPage = targetBackPage;
    }

}
