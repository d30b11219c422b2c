package ch.bridania.app

/**
 * Une app vers laquelle on partage, et les paquets Android acceptés pour
 * chacune. Résolution par paquet : WhatsApp existe aussi en version Business.
 */
internal enum class ShareApp(val packages: List<String>) {
    GMAIL(listOf("com.google.android.gm")),
    WHATSAPP(listOf("com.whatsapp", "com.whatsapp.w4b")),
}
