package com.openfeint.api;

import android.util.Log;

/**
 * Stand-in for OpenFeint's notifications (a game's social server), with the members the Java side
 * calls and the service's own path that shows a notification through the current delegate.
 */
public class Notification {
    public enum Category { HighScore, Achievement }

    /** The delegate the service installs: allows every notification and displays it by logging it. */
    public static class Delegate {
        public boolean canShowNotification(Notification notification) {
            return true;
        }

        public void notificationWillShow(Notification notification) {
        }

        public void displayNotification(Notification notification) {
            Log.d("Notification", "Displayed " + notification.category + ": " + notification.text);
        }
    }

    private static Delegate delegate = new Delegate();

    private final String text;
    private final Category category;

    public Notification(String text, Category category) {
        this.text = text;
        this.category = category;
    }

    public Category getCategory() {
        return category;
    }

    public static Delegate getDelegate() {
        return delegate;
    }

    public static void setDelegate(Delegate newDelegate) {
        delegate = newDelegate;
    }

    /** Posts this notification as the service does: the current delegate decides, is told, then displays. */
    public void show() {
        Delegate current = delegate;
        if (current.canShowNotification(this)) {
            current.notificationWillShow(this);
            current.displayNotification(this);
        } else {
            Log.d("Notification", "Not shown " + category + ": " + text);
        }
    }
}
