/*
 * Collects a coin and quote currency for one widget through a Compose screen driven by a view
 * model, then stores them in that widget's Glance state. The widget id comes from the launching
 * intent, and an invalid id ends the activity at once. The result stays cancelled from onCreate
 * until saveSelection has finished writing the state.
 */
package io.briravel.feature.widget.coin.config

import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Bundle

import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel

import io.briravel.feature.widget.coin.CoinWidgetRefreshWorker

import kotlinx.coroutines.launch

import widgetdata.CoinWidgetSelection
import widgetdata.writeCoinSelection

import widgetui.CoinWidgetConfigViewModel
import widgetui.ConfigTheme

import widgetmodel.CoinOption
import widgetmodel.QuoteCurrency

/**
 * Configuration screen for the coin widget. The chosen coin and quote currency are
 * written into the widget's state, a refresh is enqueued and the activity finishes
 * with RESULT_OK.
 */
class CoinWidgetConfigActivity : WidgetConfigBaseActivity() {

    /**
     * Resolved lazily, on first use inside saveSelection, which can only run after onCreate has
     * ruled out an invalid id.
     */
    private val glanceId: GlanceId by lazy {
        GlanceAppWidgetManager(this).getGlanceIdBy(appWidgetId)
    }

    /**
     * Read from the intent on every access; a missing intent or extra gives INVALID_APPWIDGET_ID.
     */
    private val appWidgetId: Int
        get() = intent?.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
            ?: AppWidgetManager.INVALID_APPWIDGET_ID

    private fun saveSelection(coin: CoinOption, quote: QuoteCurrency) {
        lifecycleScope.launch {
            updateAppWidgetState(this@CoinWidgetConfigActivity, glanceId) { prefs ->
                writeCoinSelection(prefs, CoinWidgetSelection(coin.id, quote))
            }
            // The state write above suspends until it is done, so the refresh is enqueued only
            // after the new selection is stored.
            CoinWidgetRefreshWorker.enqueueRefresh(this@CoinWidgetConfigActivity, appWidgetId)
            // Replaces the RESULT_CANCELED set in onCreate and returns the widget id to the
            // caller.
            setResult(RESULT_OK, Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId))
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Cancelled unless a selection is saved.
        setResult(RESULT_CANCELED)
        // Finishing here keeps the RESULT_CANCELED set just above.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }
        setContent {
            val viewModel: CoinWidgetConfigViewModel = viewModel()
            val state by viewModel.uiState.collectAsStateWithLifecycle()
            ConfigTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    CoinWidgetConfigScreen(
                        state = state,
                        onQueryChange = viewModel::onQueryChange,
                        onQuoteChange = viewModel::onQuoteChange,
                        onRetry = viewModel::onRetry,
                        onConfirm = { coin, quote -> saveSelection(coin, quote) },
                    )
                }
            }
        }
    }
}
