package dialogs

typealias DialogBuilder = androidx.appcompat.app.AlertDialog.Builder
