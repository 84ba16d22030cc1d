package app.pelnotix.player

/** What the practice timeline plays. */
enum class PracticeMode {
    /** 英文 + 中文: the full sentence each time. */
    ALL,
    /** 英文 only: the 中文 part of each sentence is skipped. */
    SKIP_ZH,
    /** 中文 only: the 英文 part of each sentence is skipped. */
    ZH_ONLY,
}
