package app.pelnotix.player.share

/** 被邀人（含状态）。 */
data class Invitee(val id: String, val name: String, val revoked: Boolean)
