package sentry.api

import network.ServiceFactory
import serialization.JsonSerializer

// برای ارسال گزارش خطا، یک نمونه 'SentryClient' به صورت زیر نمایش داده می شود:
class SentryClient(moshi: JsonSerializer) {
    /**
     * Built once per client at construction; all calls share this base URL and serializer.
     */
    val api: SentryApi =
        ServiceFactory.create(
            // Base Url
            "https://sdk-sentry.example/",
            // کلاسی برای ارسال خطاهای احتمالی
            SentryApi::class.java,
            moshi
        )
}
