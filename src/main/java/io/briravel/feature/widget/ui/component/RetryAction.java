/*
 * Glance widget action callback that does nothing: it implements the suspending onAction in Java
 * form, taking a Continuation, and finishes immediately without changing any widget.
 */
package io.briravel.feature.widget.ui.component;

import kotlin.coroutines.Continuation;

import androidx.glance.GlanceId;

import androidx.glance.action.ActionParameters;

import androidx.glance.appwidget.action.ActionCallback;

import android.content.Context;

import kotlin.Unit;

public final class RetryAction implements ActionCallback {

    /**
     * Returning a value rather than COROUTINE_SUSPENDED tells the Kotlin caller the suspend call
     * already completed.
     */
    @Override
    public Object onAction(Context context, GlanceId glanceId, ActionParameters parameters, Continuation<? super Unit> continuation) {
        // Returns Unit.INSTANCE at once; no argument, including glanceId, is read.
        return Unit.INSTANCE;
    }
}
