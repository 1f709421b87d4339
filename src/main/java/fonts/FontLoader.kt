package fonts

typealias FontLoader = androidx.core.content.res.ResourcesCompat
