package app.pelnotix.player.share

/** 安卓版下载地址。 */
const val DOWNLOAD_URL = "https://apk-site.example"

/** 生成发给好友的邀请文案（含下载地址与邀请码）。 */
fun inviteMessage(code: String, server: String): String =
    "我在用 TinyPlayer 听英语课程，邀请你一起用。\n" +
        "下载安装（安卓）：$DOWNLOAD_URL\n" +
        "装好后打开「课程库」，输入邀请码：$code\n" +
        "（仅限家人朋友私下使用，请勿转发）"

/** 从一段文字里解析邀请码：找"邀请码："后的 8 位码，找不到则 null。 */
fun codeFromText(text: CharSequence?): String? =
    Regex("""邀请码[:：]\s*([2-9A-HJKMNP-Z]{8})""").find(text ?: "")?.groupValues?.get(1)
