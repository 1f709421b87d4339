/*
 * Tests the home-screen coin widgets against a local MarketServer whose port is written into the
 * briravel.marketUrl property, with WorkManager running work synchronously. Widgets are bound
 * through the shadow AppWidgetManager, the refresh workers are built and run directly, and results
 * are read back from Glance state and from the TextViews in the rendered widget view. Glance and
 * Compose render asynchronously, so pump runs suspending work on a background dispatcher while the
 * main looper turns, and eventually polls a condition until it holds. The configuration tests
 * drive CoinWidgetConfigActivity through its Compose semantics nodes.
 */
package io.briravel.feature.widget

import android.app.Activity
import android.appwidget.*
import android.content.*
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.AnnotatedString
import androidx.glance.action.actionParametersOf
import androidx.glance.appwidget.*
import androidx.glance.appwidget.state.*
import androidx.glance.state.PreferencesGlanceStateDefinition
import androidx.test.core.app.ApplicationProvider
import androidx.work.*
import androidx.work.testing.*
import io.briravel.app.*
import io.briravel.feature.widget.coin.*
import io.briravel.feature.widget.coin.config.CoinWidgetConfigActivity
import io.briravel.feature.widget.coinlist.*
import kotlinx.coroutines.*
import market.MarketServer
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import widgetdata.*
import widgetmodel.QuoteCurrency

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val widgets = shadowOf(AppWidgetManager.getInstance(context))
    /**
     * A var because one test stops and restarts the server; port 0 takes a free port, which setUp
     * reads back.
     */
    private var market = MarketServer.start(0)

    @Before
    fun setUp() {
        // setUp is called again after a restart so the property points to the new port and a fresh
        // test WorkManager is installed.
        System.setProperty("briravel.marketUrl", "http://127.0.0.1:${market.address.port}/")
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    @After
    fun stopMarket() = market.stop(0)

    /**
     * Registers the receiver as an installed provider, binds the given id to it and returns the
     * id.
     */
    private fun bind(receiver: Class<out GlanceAppWidgetReceiver>, id: Int): Int {
        val info = AppWidgetProviderInfo().apply { provider = ComponentName(context, receiver) }
        widgets.addInstalledProvider(info)
        widgets.addBoundWidget(id, info)
        return id
    }

    /** Runs [block] off the main thread while the main looper turns, as Glance and Compose need. */
    private fun <T> pump(block: suspend CoroutineScope.() -> T): T {
        // The block runs on Dispatchers.Default while this thread idles the main looper in 10 ms
        // steps, so work that needs the main thread can finish; await then returns the result or
        // rethrows the failure.
        val result = CoroutineScope(Dispatchers.Default).async(block = block)
        while (!result.isCompleted) idleMain(10)
        return runBlocking { result.await() }
    }

    private fun refresh(worker: Class<out ListenableWorker>, id: Int) =
        pump { TestListenableWorkerBuilder.from(context, worker).setInputData(workDataOf("app_widget_id" to id)).build().startWork().get() }

    /**
     * Collects the text of every TextView in the widget's view tree; the finder lambda returns
     * false so the walk visits all views, and an unbound id gives an empty list.
     */
    private fun shown(id: Int) = buildList { widgets.getViewFor(id)?.find { if (it is TextView) add(it.text.toString()); false } }

    /** Glance and Compose draw on later frames: the main looper turns until [check] holds. */
    private fun eventually(check: () -> Boolean) {
        // Checks up to 150 times with about 20 ms of looper time between checks, roughly three
        // seconds, and then fails the test.
        repeat(150) { if (check()) return else pump { delay(20) } }
        fail()
    }

    private fun state(id: Int) = pump { getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId(id)) }

    private fun glanceId(id: Int) = GlanceAppWidgetManager(context).getGlanceIdBy(id)

    private fun enqueued(name: String) = WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().isNotEmpty()

    private fun select(id: Int, coin: String, quote: QuoteCurrency) =
        pump { updateAppWidgetState(context, glanceId(id)) { writeCoinSelection(it, CoinWidgetSelection(coin, quote)) } }

    @Test
    fun coinRefreshStoresAndShowsThePriceInTheChosenQuote() {
        val id = bind(CoinWidgetReceiver::class.java, 7)
        select(id, "bitcoin", QuoteCurrency.EUR)
        // The refresh stores the price in Glance state, and the widget shows the coin's symbol and
        // the price with the chosen quote currency, here BTC and 89420.1 EUR.
        assertEquals(ListenableWorker.Result.success(), refresh(CoinWidgetRefreshWorker::class.java, id))
        assertEquals(89420.1, state(id)[CoinWidgetKeys.price])
        eventually { shown(id).containsAll(listOf("BTC", "89420.1 EUR")) }
        // A coin that the market does not know makes the refresh show the price-failure text.
        select(id, "nocoin", QuoteCurrency.USD)
        refresh(CoinWidgetRefreshWorker::class.java, id)
        eventually { "Price could not be loaded" in shown(id) }
    }

    @Test
    fun refreshWithoutAnIdRefreshesEveryWidgetAndAGoneIdSucceedsWithoutWork() {
        val coins = listOf(bind(CoinWidgetReceiver::class.java, 1), bind(CoinWidgetReceiver::class.java, 2))
        coins.forEach { select(it, "tether", QuoteCurrency.IRT) }
        val lists = listOf(bind(CoinListWidgetReceiver::class.java, 3), bind(CoinListWidgetReceiver::class.java, 4))
        // An id of -1 names no single widget, so every bound widget of that receiver is refreshed.
        refresh(CoinWidgetRefreshWorker::class.java, -1)
        refresh(CoinListWidgetRefreshWorker::class.java, -1)
        eventually { coins.all { "84950.0 IRT" in shown(it) } && lists.all { "ETH  3412.8 USD" in shown(it) } }
        // An id with no bound widget still yields success.
        assertEquals(ListenableWorker.Result.success(), refresh(CoinWidgetRefreshWorker::class.java, 99))
    }

    @Test
    fun coinListRefreshShowsTheCoinsOrSaysTheFetchFailed() {
        val id = bind(CoinListWidgetReceiver::class.java, 5)
        refresh(CoinListWidgetRefreshWorker::class.java, id)
        eventually { shown(id).containsAll(listOf("BTC  97250.5 USD", "DOGE  0.312 USD")) }
        // With the server stopped the fetch fails, and the list shows its failure text.
        market.stop(0)
        refresh(CoinListWidgetRefreshWorker::class.java, id)
        eventually { "Prices could not be loaded" in shown(id) }
    }

    @Test
    fun updatesAndRefreshTapsEnqueuePerWidgetWork() {
        val coin = bind(CoinWidgetReceiver::class.java, 11)
        val list = bind(CoinListWidgetReceiver::class.java, 12)
        for ((receiver, id) in listOf(CoinWidgetReceiver::class.java to coin, CoinListWidgetReceiver::class.java to list)) {
            // An update broadcast for each receiver is expected to enqueue unique work named after
            // the widget id.
            context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(ComponentName(context, receiver))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        }
        // Half a second of looper time passes so the receivers can enqueue their work before the
        // check.
        pump { delay(500) }
        assertTrue(enqueued("coin-widget-refresh-11") && enqueued("coin-list-widget-refresh-12"))
        // All work is cancelled before the refresh actions run, and the actions then enqueue work
        // under the same unique names.
        WorkManager.getInstance(context).cancelAllWork().result.get()
        pump { RefreshCoinWidgetAction().onAction(context, glanceId(coin), actionParametersOf()) }
        pump { RefreshCoinListWidgetAction().onAction(context, glanceId(list), actionParametersOf()) }
        assertTrue(enqueued("coin-widget-refresh-11") && enqueued("coin-list-widget-refresh-12"))
    }

    /**
     * Flattens the Compose semantics tree depth first, starting from the root of the
     * ViewRootForTest found in the window.
     */
    private fun Activity.nodes() = buildList<SemanticsNode> {
        fun walk(node: SemanticsNode) { add(node); node.children.forEach(::walk) }
        walk((window.decorView.find { it is ViewRootForTest } as ViewRootForTest).semanticsOwner.rootSemanticsNode)
    }

    /**
     * Gathers the text of every node, unwrapping each AnnotatedString to a plain string.
     */
    private fun Activity.texts() = nodes().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map(AnnotatedString::text) }

    private fun Activity.click(text: String) {
        // Picks the last clickable node, in depth-first order, whose text matches exactly, and
        // invokes its click action.
        nodes().last { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } && SemanticsActions.OnClick in n.config }
            .config[SemanticsActions.OnClick].action!!()
        idleMain(100)
    }

    @Test
    fun configurationListsFiltersRetriesAndSavesTheChoice() {
        val id = bind(CoinWidgetReceiver::class.java, 21)
        // The server is down when the activity starts, so the list shows its error state first.
        market.stop(0)
        val activity = Robolectric.buildActivity(CoinWidgetConfigActivity::class.java,
            Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
        (activity.window.decorView.parent as android.view.ViewRootImpl).dispatchAppVisibility(true)
        eventually { "Coins could not be loaded" in activity.texts() }
        market = MarketServer.start(0)
        // Starts a new server on a new port and reruns setUp, so Retry reaches that server.
        setUp()
        activity.click("Retry")
        eventually { activity.texts().containsAll(listOf("Bitcoin (BTC)", "Ethereum (ETH)")) }
        // Typing eth into the first node that accepts text filters Bitcoin out of the list.
        activity.nodes().first { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString("eth"))
        eventually { "Bitcoin (BTC)" !in activity.texts() }
        // Choosing EUR and then the coin finishes the activity with RESULT_OK and the widget id,
        // saves the selection in Glance state and enqueues that widget's refresh.
        activity.click("EUR")
        activity.click("Ethereum (ETH)")
        eventually { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(id, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        assertEquals(CoinWidgetSelection("ethereum", QuoteCurrency.EUR),
            readCoinSelection(state(id)))
        assertTrue(enqueued("coin-widget-refresh-21"))
    }

    @Test
    fun configurationWithoutAWidgetIdIsCancelled() {
        // Without EXTRA_APPWIDGET_ID the activity finishes at once with RESULT_CANCELED.
        val activity = Robolectric.buildActivity(CoinWidgetConfigActivity::class.java).setup().get()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }
}
