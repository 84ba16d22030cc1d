/*
 * Forwards the entered code unchanged to the share state's login, suspending until it returns.
 */
package app.pelnotix.player.ui

import app.pelnotix.player.share.ShareState

/** 用输入的 code 提交登录。 */
internal suspend fun submitLogin(share: ShareState, code: String) {
    share.login(code)
}
