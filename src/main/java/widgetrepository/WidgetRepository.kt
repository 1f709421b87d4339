package widgetrepository

import android.content.Context
import androidx.glance.GlanceId

/** Fetches a widget's data and stores it in the widget's state. */
interface WidgetRepository {
    suspend fun refresh(context: Context, glanceId: GlanceId)

    suspend fun refreshAll(context: Context)
}
