/*
 * Shows a URL in a full-height bottom sheet with a WebView, a title, a progress bar and a menu of
 * page actions. newInstance stores the URL and title in arguments. onViewCreated binds the views,
 * wires the WebView through setupWebView, and either hands the URL to UrlDispatcher or loads it.
 * The companion helpers act on the fragment's nullable view fields, so their calls do nothing once
 * onDestroyView clears them. onStart sizes the sheet and forces it expanded.
 */
package app.browser

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.PopupMenu
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class WebViewDialogFragment : BottomSheetDialogFragment() {

    /**
     * Set in onViewCreated and cleared in onDestroyView; the companion helpers reach these through
     * the fragment instance.
     */
    private var webView: WebView? = null
    private var titleView: TextView? = null
    private var progressBar: ProgressBar? = null
    /**
     * Assigned in onStart once the dialog's sheet view exists; while it is null, collapse and
     * expand do nothing.
     */
    private var sheetBehavior: BottomSheetBehavior<View>? = null

    companion object {
        /**
         * The URL and title travel in arguments under arg_url and arg_title, the keys that
         * onViewCreated and the menu read back.
         */
        fun newInstance(url: String, title: String): WebViewDialogFragment {
            val fragment = WebViewDialogFragment()
            val args = Bundle()
            args.putString("arg_url", url)
            args.putString("arg_title", title)
            fragment.arguments = args
            return fragment
        }

        /**
         * Must run after webView is assigned, because every setting is applied through the
         * nullable field; requireContext also needs the fragment to be attached.
         */
        @SuppressLint("SetJavaScriptEnabled")
        internal fun setupWebView(fragment: WebViewDialogFragment) {
            fragment.webView?.settings?.apply {
                javaScriptEnabled = true
                domStorageEnabled = true
                // Multiple-window support is what makes the WebView call onCreateWindow below for
                // target=_blank links and window.open.
                setSupportMultipleWindows(true)
                javaScriptCanOpenWindowsAutomatically = true
                loadsImagesAutomatically = true
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }

            fragment.webView?.webViewClient = UrlInterceptClient(fragment.requireContext())
            fragment.webView?.webChromeClient = object : WebChromeClient() {
                override fun onCreateWindow(view: WebView?, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
                    val context = view?.context ?: return false
                    // The popup gets DialogUrlClient, which moves its http(s) pages into the
                    // sheet's main WebView.
                    val popup = WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.setSupportMultipleWindows(true)
                        settings.javaScriptCanOpenWindowsAutomatically = true
                        webViewClient = DialogUrlClient(fragment)
                    }
                    // Without a WebViewTransport in the message, the new window is refused and the
                    // popup is dropped.
                    val transport = (resultMsg?.obj as? WebView.WebViewTransport) ?: return false
                    transport.webView = popup
                    // Sending the message completes window creation; returning true tells the
                    // WebView that a window was supplied.
                    resultMsg.sendToTarget()
                    return true
                }

                override fun onProgressChanged(view: WebView?, newProgress: Int) {
                    fragment.progressBar?.apply {
                        // Shown only mid-load: a value of 0 or 100 hides the bar, while 42 shows
                        // it at 42.
                        visibility = if (newProgress in 1..99) View.VISIBLE else View.GONE
                        progress = newProgress
                    }
                }

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    // A null or blank title keeps the previous text, which starts as arg_title or
                    // Web View.
                    if (!title.isNullOrBlank()) {
                        fragment.titleView?.text = title
                    }
                }
            }
        }

        private fun showPopupMenu(fragment: WebViewDialogFragment, anchor: View) {
            val popup = PopupMenu(fragment.requireContext(), anchor)
            // Item ids 1 to 6 are the keys that onMenuItemClicked switches on, so both lists must
            // change together.
            popup.menu.add(0, 1, 0, "Reload")
            popup.menu.add(0, 2, 1, "Open in browser")
            popup.menu.add(0, 3, 2, "Copy link")
            popup.menu.add(0, 4, 3, "Share")
            popup.menu.add(0, 5, 4, "Back")
            popup.menu.add(0, 6, 5, "Forward")
            popup.setOnMenuItemClickListener { item -> onMenuItemClicked(fragment, item) }
            popup.show()
        }

        private fun onMenuItemClicked(fragment: WebViewDialogFragment, item: MenuItem): Boolean {
            // Uses the page now shown and falls back to the starting arg_url; if both are missing,
            // url is empty and the link items do nothing.
            val url = fragment.webView?.url ?: fragment.arguments?.getString("arg_url").orEmpty()
            return when (item.itemId) {
                1 -> {
                    fragment.webView?.reload()
                    true
                }
                2 -> {
                    if (url.isNotBlank()) {
                        // startActivity throws when no app handles the URL, and that case is
                        // reported with a toast.
                        runCatching {
                            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                        }.onFailure {
                            Toast.makeText(fragment.requireContext(), "No browser found", Toast.LENGTH_SHORT).show()
                        }
                    }
                    true
                }
                3 -> {
                    if (url.isNotBlank()) {
                        val clipboard = fragment.requireContext()
                            .getSystemService(ClipboardManager::class.java)
                        clipboard?.setPrimaryClip(ClipData.newPlainText("URL", url))
                        Toast.makeText(fragment.requireContext(), "Link copied", Toast.LENGTH_SHORT).show()
                    }
                    true
                }
                4 -> {
                    if (url.isNotBlank()) {
                        val sendIntent = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_TEXT, url)
                        }
                        fragment.startActivity(Intent.createChooser(sendIntent, "Share link"))
                    }
                    true
                }
                5 -> {
                    // Back and Forward do nothing at either end of the history.
                    if (fragment.webView?.canGoBack() == true) fragment.webView?.goBack()
                    true
                }
                6 -> {
                    if (fragment.webView?.canGoForward() == true) fragment.webView?.goForward()
                    true
                }
                else -> true
            }
        }

        private fun onMoreClicked(fragment: WebViewDialogFragment, button: ImageButton, view: View) {
            showPopupMenu(fragment, button)
        }

        private fun dismissSelf(fragment: WebViewDialogFragment, view: View) {
            fragment.dismiss()
        }

        private fun collapseSheet(fragment: WebViewDialogFragment, view: View) {
            fragment.sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        private fun expandSheet(fragment: WebViewDialogFragment) {
            fragment.sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_web_view_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()
        // Returns early unless the dialog is a BottomSheetDialog whose design_bottom_sheet view is
        // present.
        val sheet = dialog as? BottomSheetDialog ?: return
        val bottomSheet = sheet.findViewById<View>(R.id.design_bottom_sheet) ?: return

        bottomSheet.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        sheetBehavior = BottomSheetBehavior.from(bottomSheet).apply {
            // Setting isFitToContents to false with expandedOffset 0 lets the expanded sheet reach
            // the top of the screen, matching the MATCH_PARENT height set above.
            isFitToContents = false
            expandedOffset = 0
            isHideable = false
            // 56 dp converted to pixels, for example 154 px at density 2.75, is the height left
            // visible when the sheet is collapsed.
            peekHeight = (56 * resources.displayMetrics.density).toInt()
            state = BottomSheetBehavior.STATE_EXPANDED
        }

        // Expands again after the pending layout pass, once the new height has been applied.
        bottomSheet.post {
            expandSheet(this)
        }
    }

    override fun onDestroyView() {
        // The WebView is stopped and destroyed before the view fields are released. The chrome
        // client is detached before destroy, so its callbacks no longer point at this fragment's
        // views.
        webView?.apply {
            stopLoading()
            webChromeClient = null
            destroy()
        }
        webView = null
        titleView = null
        progressBar = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        titleView = view.findViewById(R.id.title)
        webView = view.findViewById(R.id.web)
        progressBar = view.findViewById(R.id.progress)
        val collapseBtn = view.findViewById<ImageButton>(R.id.collapse)
        val closeBtn = view.findViewById<ImageButton>(R.id.close)
        val moreBtn = view.findViewById<ImageButton>(R.id.more)

        titleView?.text = arguments?.getString("arg_title") ?: "Web View"
        
        // Runs before loadUrl so the first load already goes through UrlInterceptClient and
        // updates progress and title.
        setupWebView(this)

        val url = arguments?.getString("arg_url")
        if (url != null) {
            // Links meant for other apps close the sheet instead of loading
            if (UrlDispatcher.handleUrl(requireContext(), Uri.parse(url))) {
                dismiss()
                return
            }
            webView?.loadUrl(url)
        }

        // Listeners are set only when the sheet stays open, because the dismiss path returns
        // before reaching them.
        collapseBtn.setOnClickListener { collapseSheet(this, it) }
        closeBtn.setOnClickListener { dismissSelf(this, it) }
        moreBtn.setOnClickListener { onMoreClicked(this, moreBtn, it) }
    }
}
