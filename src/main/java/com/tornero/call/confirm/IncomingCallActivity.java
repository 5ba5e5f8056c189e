/*
 * Shows an incoming-call screen with the caller name and number taken from the "call_name" and
 * "call_number" extras. Fallback text is used when a key is missing, and both texts are left
 * untouched when there are no extras. The answer and cancel buttons run looping-style animations.
 * Tapping either one stops its animation and calls answer or endCallViaReflection on the shared
 * CallController instance.
 */
package com.tornero.call.confirm;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class IncomingCallActivity extends Activity {
    CallController callController;
    ImageView cancelButton;
    ImageView answerButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incoming_layout);
        this.answerButton = findViewById(R.id.iv_call_answer);
        this.cancelButton = findViewById(R.id.iv_call_cancel);
        TextView callName = findViewById(R.id.tv_call_name);
        TextView callNumber = findViewById(R.id.tv_call_number);
        this.callController = CallController.getInstance();
        this.answerButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.answer_button));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String name = extras.getString("call_name", "unknown");
            String number = extras.getString("call_number", "0321-unknown");

            callName.setText(name);
            callNumber.setText(number);
        }

        this.answerButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                v.clearAnimation();
                IncomingCallActivity.this.callController.answer();
            }
        });
        // The cancel button is optional in the layout, so its animation and listener are set up
        // only when it exists.
        if (this.cancelButton != null) {
            this.cancelButton.startAnimation(AnimationUtils.loadAnimation(this, R.anim.rotate));
            this.cancelButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.clearAnimation();
                    IncomingCallActivity.this.callController.endCallViaReflection();
                }
            });
        }
    }
}
