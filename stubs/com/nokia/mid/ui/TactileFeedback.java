package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI vibration motor, which no served package provides: each feedback is
 * printed as one line naming its style, so a run shows every vibration.
 */
public class TactileFeedback {
    public void directFeedback(int style) {
        System.out.println("TactileFeedback: vibrate, style " + style);
    }
}
