/*
 * Drives a button through a countdown. While ticking, it makes the button unclickable, shows the
 * remaining seconds and sets a grey background. On finish, it restores the label, clickability and
 * default background.
 */
package com.ralleno.plugin.util;

import android.os.CountDownTimer;
import android.widget.Button;

import com.ralleno.xche.R;

public class CountDownTimerUtil extends CountDownTimer
{
    private Button btnSender   = null;

    public CountDownTimerUtil(Button button, long millisInFuture, long countDownInterval)
    {
        super(millisInFuture, countDownInterval);
        btnSender = button;
    }

    @Override
    public void onTick(long millisUntilFinished)
    {
        btnSender.setClickable(false);
        // Integer division truncates, so 4999 ms left shows 4.
        btnSender.setText(String.format("剩余 %d 秒", millisUntilFinished / 1000));
        btnSender.setBackgroundResource(R.color.bk_gray);
    }

    @Override
    public void onFinish() {
        btnSender.setText("获取验证码");
        btnSender.setClickable(true);
        btnSender.setBackgroundResource(R.color.bk_default);
    }
}
