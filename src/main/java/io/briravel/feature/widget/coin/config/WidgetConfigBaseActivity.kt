package io.briravel.feature.widget.coin.config

import androidx.activity.ComponentActivity

/** Base of the widgets' configuration screens. */
abstract class WidgetConfigBaseActivity : ComponentActivity()
