package io.briravel.feature.widget.ui.component;

import B6.e_2;

import P1.o_2;

import Q1.d_2;

import S1.a_2;

import android.content.Context;

import w6.K_2;

public final class RetryAction implements a_2 {

    @Override
    public Object a(Context context, o_2 glanceId, d_2 parameters, e_2 continuation) {
        // Returns K_2.a at once; no argument, including glanceId, is read.
        return K_2.a;
    }
}
