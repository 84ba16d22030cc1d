package app.pelnotix.player.share

/** 新建邀请返回的名字与邀请码。 */
data class NewInvite(val name: String, val code: String)
