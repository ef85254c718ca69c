package com.norronix.app.watchlist

/** Where a title search stands: see WatchlistTitleResolution.status. */
enum class WatchlistResolutionStatus { NEEDS_TITLE, NOT_FOUND, READY, NEEDS_SELECTION }

/** Why a language is offered: verified, or only named in the provider's label. */
enum class WatchlistLanguageEvidence { VERIFIED, PROVIDER_LABEL }
