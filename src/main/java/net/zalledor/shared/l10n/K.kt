/*
 * Declares K, a closed Kotlin enum whose constants serve as text keys. It has no constructor,
 * properties or methods, so each constant carries only what every enum constant has: a name equal
 * to its identifier exactly as written, and an ordinal equal to its zero-based position in
 * declaration order. A value of type K can only be one of the constants listed here, so a misspelt
 * key fails to compile instead of failing at run time. The // lines inside the body only group
 * keys for the reader, and the language ignores them. Declaration order alone sets the ordinals,
 * iteration order and compareTo results.
 */
package net.zalledor.shared.l10n

/**
 * The KEYS only — never English words.
 */
enum class K {
    // shared
    retry, gateTitle, gateSubtitle, gateContinueWithEmail,
    /**
     * Worked count: loginEmail is 4, loginEmailHint 5, loginEmailInvalid 6, loginOffline 7 and
     * otpRateLimited 8. K.valueOf matches the name exactly and case-sensitively.
     * K.valueOf("loginEmail") returns loginEmail, while K.valueOf("LoginEmail"), or any name not
     * declared here, throws IllegalArgumentException rather than returning null.
     */
    loginEmail, loginEmailHint, loginEmailInvalid, loginOffline, otpRateLimited,
    /**
     * errorGeneric is 9 and errorNetwork 10; removing gateSubtitle would make them 8 and 9.
     * Removing a key also stops every reference to it from compiling, which lists each place that
     * still names it.
     */
    errorGeneric, errorNetwork,
    /**
     * otpTitle through otpVerify take ordinals 11 to 15. The name property returns the identifier
     * text, so K.otpIssuedSubtitle.name is "otpIssuedSubtitle". Renaming a constant changes that
     * string as well as every source reference to it.
     */
    otpTitle, otpSubtitle, otpIssuedSubtitle, otpField, otpVerify,
    /**
     * otpResend (16) and otpResendIn (17) are unrelated constants that only share a prefix.
     * Nothing in K links a key to another key with a longer name, so each is referenced on its
     * own. otpWrong ends this line at 21.
     */
    otpResend, otpResendIn, otpSent, otpTooShort, otpChangeEmail, otpWrong,
    loginSecondFactorRequired, gateAdministratorUsesWebsite,
    /**
     * Enum constants compare by ordinal, so noAccessTitle (24) < forbiddenBody (28) holds even
     * though the names sort the other way alphabetically. Sorting a list of K values, or iterating
     * an EnumSet or EnumMap keyed by K, follows this declaration order.
     */
    noAccessTitle, noAccessBody, signOut, forbiddenTitle, forbiddenBody,
    /**
     * A when expression over K without an else branch must name every constant. Adding any key,
     * for example one beside navHome, makes each such expression fail to compile until it handles
     * the new constant.
     */
    navHome, nextShift, noUpcomingShifts, timeAm, timePm,
    homeSchedUpdated, homeSchedAdded, homeSchedRemoved, homeSchedMany,
    nurseHomeForYou, nurseHomeNothing, nurseHomeSwapForYou, nurseHomeSwapBy,
    nurseHomeLeaveReturned, nurseHomeLeaveApproved, nurseHomeLeaveRejected,
    nurseHomeSwapApproved, nurseHomeSwapRejected, nurseHomeSwapDeclined,
    nurseHomeRosterApproved, nurseHomeRosterRejected,
    offerTitle, offerExpiresAt, agoNow,
    homeHeadNow, homeHeadNext, homeHeadNoneNow, homeHeadNoneNext,
    rosterLeadMark, secondInCharge, rosterYou, onboardingWaitingTitle,
    bootFailedTitle, bootFailedBody,
    /**
     * The thirteen code-prefixed constants form one unbroken run, with codeM first and codeCOMP
     * last, and K.values() returns them in that order. The roster-reason constants further down
     * share some of these suffixes, but they are separate keys that have no link to these.
     */
    codeM, codeE, codeN, codeO, codeNO, codeAL, codeSL, codeML, codeCE, codeCOV, codeEL, codeTL, codeCOMP,
    cancel, signOutConfirmTitle, signOutConfirmBody,
    agoMinutes, agoHours, agoDays, rosterNurses, back, close, colleagues,
    /**
     * The seven short day names are in alphabetical order, not calendar order. dayFriShort comes
     * first and dayMonShort follows it, so the constant at dayFriShort.ordinal + 1 is dayMonShort.
     * No weekday can be reached by adding to an ordinal; picking a day key takes an explicit
     * mapping by name.
     */
    dayFriShort, dayMonShort, daySatShort, daySunShort, dayThuShort, dayTueShort, dayWedShort,
    /**
     * From the day names down to the welcome keys, the constants are listed alphabetically, which
     * places legendEvening, legendMorning and legendNight in that order. This order means nothing
     * beyond setting ordinals. A key added inside the run shifts every later ordinal, just as it
     * would anywhere else.
     */
    homeShiftDuration, inboxTitle, legendEvening, legendMorning, legendNight, markAllRead,
    monthUnpublished, monthUnpublishedNote, myScheduleTitle, navSchedule, newRequest, newRequestSwapSub,
    noShiftThatDay, notFoundBody, notFoundTitle,
    notifAllReadToast, notifBellUnread, notifCertificationExpiringBody, notifCertificationExpiringTitle,
    notifClearAll, notifClearAllBody, notifClearAllConfirm, notifClearAllTitle, notifClearedToast,
    /**
     * Each coverage notification key is a Body constant immediately followed by its Title
     * constant, so in every pair the Title's ordinal is the Body's plus one. For example,
     * notifCoverageOfferedTitle.ordinal equals notifCoverageOfferedBody.ordinal + 1. The two
     * remain independent keys, and neither is derived from the other.
     */
    notifCoverageAbsenceRecordedBody, notifCoverageAbsenceRecordedTitle,
    notifCoverageAwaitingDecisionBody, notifCoverageAwaitingDecisionTitle,
    notifCoverageConfirmedBody, notifCoverageConfirmedTitle,
    notifCoverageGapDetectedBody, notifCoverageGapDetectedTitle,
    notifCoverageNoSubstituteBody, notifCoverageNoSubstituteTitle,
    notifCoverageOfferAcceptedBody, notifCoverageOfferAcceptedTitle,
    notifCoverageOfferedBody, notifCoverageOfferedTitle,
    notifCoverageRejectedBody, notifCoverageRejectedTitle,
    notifDismissFailed, notifDismissedToast,
    /**
     * The ten notifFamily constants, from notifFamilyAccount to notifFamilySwaps, run without a
     * break across these two lines. notifFamilyAll and notifFamilyEmpty sit among them only
     * because of their alphabetical position.
     */
    notifFamilyAccount, notifFamilyAll, notifFamilyAnnouncements, notifFamilyCoverage, notifFamilyEmpty,
    notifFamilyLeave, notifFamilyMessages, notifFamilyReminders, notifFamilyRoster, notifFamilySwaps,
    /**
     * The same Body-then-Title adjacency holds for the leave notification pairs:
     * notifLeaveApprovedTitle.ordinal is notifLeaveApprovedBody.ordinal + 1.
     * notifLeaveRequestedBody and notifLeaveRequestedUrgentBody are two distinct constants with no
     * relation inside K.
     */
    notifLeaveApprovedBody, notifLeaveApprovedTitle, notifLeaveCancelledBody, notifLeaveCancelledTitle,
    notifLeaveRejectedBody, notifLeaveRejectedTitle, notifLeaveRequestedBody, notifLeaveRequestedTitle,
    notifLeaveRequestedUrgentBody, notifLeaveRequestedUrgentTitle, notifLeaveReturnedBody, notifLeaveReturnedTitle,
    notifMessageReminderBody, notifNoReason, notifOlder, notifRemove,
    notifRosterChangeDecidedTitle, notifRosterChangeRequestedBody, notifRosterChangeRequestedTitle,
    notifRosterLeadWarningTitle, notifRosterRequestDecidedTitle, notifRosterRequestFiledBody,
    notifRosterRequestFiledTitle, notifRosterUpdatedTitle,
    notifScheduleChangedBody, notifScheduleChangedTitle, notifSchedulePublishedBody, notifSchedulePublishedTitle,
    notifScheduleReturnedBody, notifScheduleReturnedTitle, notifShiftReminderBody, notifShiftReminderTitle,
    notifStopType, notifStoppedToast,
    notifSwapAcceptedBody, notifSwapAcceptedTitle, notifSwapApprovedBody, notifSwapApprovedTitle,
    notifSwapAwaitingDecisionBody, notifSwapAwaitingDecisionTitle, notifSwapDecisionDueBody, notifSwapDecisionDueTitle,
    notifSwapDeclinedBody, notifSwapDeclinedTitle, notifSwapExpiredBody, notifSwapExpiredTitle,
    notifSwapInvalidatedBody, notifSwapInvalidatedTitle, notifSwapRejectedBody, notifSwapRejectedTitle,
    notifSwapRequestedBody, notifSwapRequestedTitle,
    notifThisWeek, notifToday,
    /**
     * The fourteen notifType constants run consecutively from notifTypeAccountMoved to
     * notifTypeVerificationSubmitted, so the second's ordinal minus the first's is 13. The shared
     * prefix creates no grouping type; each is a plain constant of K.
     */
    notifTypeAccountMoved, notifTypeAccountProfileEdited, notifTypeAccountRoleChanged, notifTypeAccountUnverified,
    notifTypeAnnouncement, notifTypeDataExportReady, notifTypeDirectMessage, notifTypeGroupMessage,
    notifTypeMessageReminder, notifTypeReportFiled, notifTypeReportReviewed,
    notifTypeVerificationApproved, notifTypeVerificationRejected, notifTypeVerificationSubmitted,
    notifUndo, notifYesterday, notificationsEmpty, notificationsTitle,
    nurseRosterWard, outsidePublishedPeriod, periodNext, periodPrevious, profileSettings, refresh,
    requestForNextRoster, requestSwap, restDay, rosterModeMine, rosterPdf,
    scheduleEmpty, scheduleEmptyBody, scheduleNotPublished, shareTitle,
    shiftDate, shiftDepartment, shiftDetailTitle, shiftDuration,
    shiftEmergencyLeave, shiftEmergencyLeaveNotCurrent, shiftEmergencyLeaveStarted, shiftEmergencyLeaveUnavailable,
    shiftHours, shiftInCharge, shiftRole, shiftRoleMember,
    swapAlreadyPending, swapBlockedNotice, swapBlockedPast, swapUnavailable,
    today, tomorrow, useWebsiteBody, useWebsiteOpen, useWebsiteOpenFailed, useWebsiteTitle,
    viewList, viewMonth, viewWeek,
    welcomeBody1, welcomeBody2, welcomeBody3, welcomeNext, welcomePageOf, welcomeSkip, welcomeStart,
    welcomeTitle1, welcomeTitle2, welcomeTitle3,
    /**
     * After welcomeTitle3 the alphabetical order stops. errorNotFound here is far from
     * errorGeneric and errorNetwork near the top, so the error keys do not form a single ordinal
     * range.
     */
    errorNotFound, loginRateLimited, offlineBanner, scheduleUpdated,
    adminFilterApproved, adminFilterRejected, awaitingPeer, dayOffRequest,
    inboxEmptyApproved, inboxEmptyProgress, inboxEmptyRejected, inboxFilterProgress,
    /**
     * leaveRejectedReason and leaveRejectionReason are two distinct constants whose names differ
     * by a few letters. The compiler accepts either wherever a K is expected, so a reference to
     * the wrong one compiles without complaint.
     */
    leaveApproved, leaveCancelled, leaveForbidden, leaveRejected, leaveRejectedReason, leaveRejectionReason,
    leaveReturned, leaveSpanDays, leaveStepDecision, leaveStepNotYet, leaveStepReturned, leaveStepReview,
    leaveStepSubmitted,
    offerAcceptToast, offerAcceptedAwaitingToast, offerAwaitingHead,
    offerClosedAccepted, offerClosedDeclined, offerClosedExpired, offerClosedFilled, offerClosedWithdrawn,
    offerConfirmedClosed, offerDeclineToast, offerDisclosure, offerPaidOvertime,
    offerRefusedNoSchedule, offerRefusedNotEligible, offerRejectedClosed,
    offerThenApproval, offerThenFinal, offerUnpaidOvertime,
    offerWhyAvailable, offerWhyAvoidDay, offerWhyNoOvertime, offerWhyOvertime, offerWhyQualified, offerWhyRest,
    /**
     * reqKindShift and requestKindAvoid use different prefixes, and reqKindLeave is declared much
     * later. Each is referenced by its exact identifier, so a search on one prefix misses the
     * others.
     */
    reqKindShift, requestKindAvoid, requestLeave, requestPhotoCount,
    requestStateAccepted, requestStatePending, requestStateRejected, requestStateWithdrawn,
    requestWithdrawn, shiftsCount, stCancelled,
    /**
     * swapCancelled here, swapStateCancelled two lines down, and swapCancel further on are three
     * independent constants. None is an alias of another, and each has its own ordinal.
     */
    swapAcceptedDone, swapAwaitingYou, swapCancelled, swapColleagueGeneric, swapDecideBy, swapDeclinedDone,
    swapGiveaway, swapInvalidated, swapLapsedWhy,
    swapStateCancelled, swapStateCompleted, swapStateExpired, swapStateRejected,
    swapStepAwaitingPeer, swapStepHead, swapStepHeadWait, swapStepPeerReplied, swapStepRules,
    swapStepRulesPassed, swapStepUpdate, swapStepUpdateWhen, swapStepYouReplied,
    swapTakesYourShift, swapTitle, swapYouTakeShift, swapYourShift, underReview,

    // nurse app: leave
    leaveAffectedShifts, leaveAttachmentsTitle, leaveCancel, leaveCancelBody, leaveCancelQ,
    /**
     * The group headings are not namespaces. nurseInboxLeaveReturned and leaveDetailTitle are
     * referenced as K.nurseInboxLeaveReturned and K.leaveDetailTitle like every other key, and the
     * language does not limit a constant to the part of the program its heading names.
     */
    leaveDetailTitle, leaveKeepRequest, leaveTrack, nurseInboxLeaveReturned,

    // nurse app: offer response (accept / decline / why it was offered)
    offerAccept, offerDecline, offerDeclineConfirmBody, offerDeclineConfirmTitle,
    /**
     * Each constant is a single instance, so == and === give the same result for two values of K.
     * For example, K.offerAccept == K.offerAccept holds, and comparing keys never needs anything
     * beyond identity.
     */
    offerGone, offerWhy,

    // nurse app: withdraw + create-swap + swap-replies response screen shared strings
    requestWithdrawBody, requestWithdrawGo, requestWithdrawTitle,
    /**
     * swapCancel is distinct from swapCancelled and swapStateCancelled, which are declared
     * earlier. With three near-identical names, each reference has to be checked against the exact
     * identifier.
     */
    swapAccept, swapCancel, swapCancelBody, swapCancelConfirm, swapCancelKeep, swapCancelTitle,
    swapDecline, swapDeclineReasonHint, swapDeclineSend, swapDeclineTitle, swapStatusTitle,

    // nurse app: availability (preferred / avoid / unavailable / available)
    availPreferred, availAvoid, availUnavailable, availAvailable,
    availabilityDisclaimer, wishesVsRequest,

    // nurse app: availability editor
    availNextRoster, availDaysAhead, availabilitySaved, availabilitySavedWithLocked,
    availabilityLocked, availabilityTitle, availSave, availSaveNothingChanged,
    leaveDiscardTitle, availDiscardBody, leaveKeepEditing, leaveDiscardGo,

    // nurse app: roster filter / shift detail / swap candidates
    nurseRosterDayEmpty, nurseRosterDayPeople, nurseRosterNotInRoster,
    nurseRosterNothingLeft, nurseRosterOpenPerson, nurseRosterTapHint,
    /**
     * rosterReasonCOMP, rosterReasonCOV, rosterReasonNO and rosterReasonO end in the same letters
     * as some code-prefixed keys, but K defines no mapping between the two sets. Converting one to
     * the other has to match on names or list the pairs explicitly.
     */
    rosterNoMatch, rosterReasonCOMP, rosterReasonCOV, rosterReasonLeave, rosterReasonNO,
    rosterReasonO, rosterReasonWork, rosterSearchHint, rosterSheetReason, rosterSheetTime,
    /**
     * stApproved through stUnderReview run alphabetically across these two lines. stCancelled was
     * declared much earlier, so no single ordinal range from stApproved to stUnderReview covers
     * every st-prefixed constant.
     */
    rosterWardInCharge, stApproved, stArchived, stClosed, stDraft, stPlanning, stPublished,
    stSuperseded, stUnderReview, swapRosterCurrent, swapRosterUpcoming,

    /**
     * These keys follow a blank line with no heading. In Kotlin the blank line changes nothing,
     * and the list continues as one comma-separated sequence of constants.
     */
    documentRequired, fileSizeKb, fileSizeMb,
    /**
     * The inRoster constants here are not the only ones. inRosterApprove and its neighbours sit in
     * the web section, and inRosterChecking through inRosterSoft come near the end, so the
     * inRoster keys span three separate ordinal ranges.
     */
    inRosterBlocked, inRosterLeadAfter, inRosterNoLeader, inRosterOver, inRosterSecondAfter,
    inRosterShort, inRosterStaffing,
    leaveAttachmentTooLarge, leaveAttachmentUnsupported, leaveAttachmentUploadFailed,
    leaveBalanceRemaining, leaveBalanceUnknown, leaveImpactHead,
    leaveIncomplete, leaveNotOnRoster, leavePeriod, leaveSentTitle,
    leaveSpanShifts, leaveType, newRequestAvailability, newRequestAvailabilitySub,
    newRequestLeaveSub, newRequestSwap, photoAttached,
    reqKindLeave, reqPickDay, reqPickEnd, reqRosterCurrent, reqRosterNotCreated,
    requestAttachmentFailed, requestSent,

    // nurse app: availability editor · member request actions (leaves / swaps / offers)
    dayOffRequestHint, nextRosterOffLeft,
    reqGoesToHead, reqGoesToHeadMonth, requestPhotoOptional, leaveAttachPolicyNote,
    requestSendNeedsShift, leaveNote, leaveNoteHint,
    reqChooseType, reqPeriod, leaveContinue, leaveSubmit, leaveAttach,
    leaveAttachPhoto, leaveAttachPdf, leaveAttachmentRetry,
    leaveNewTitle, leaveEditRequest, leaveNoTypes, leaveResubmit, requestMedicalExcuse,
    leaveSentBody, leaveViewRequest, backHome,
    leaveImpactTitle, leaveImpactBody, leaveReturnedHint,

    // nurse app: whole-ward schedule, swap recompute, swap candidates, colleague picker
    wardScheduleTitle, leaveDiscardBody, nurseRosterChooseOther,
    nurseRosterNoSwapWith, nurseRosterSwapTitle,
    recommended, swapApprovalChain, swapApprovalNeeded, swapCandCount, swapCandidates,
    swapChooseColleague, swapChooseExchange, swapCompatTitle, swapConfirmBody,
    swapConfirmSubmit, swapConfirmTitle, swapDeadline, swapExchangeConfirmTitle,
    swapExchangeGives, swapExchangeTakes, swapExchangesNote, swapExplainer,
    swapForbidden, swapGiveawaysHeader, swapNoOptions, swapNoOptionsWhy,
    /**
     * swapSend and swapSent are two constants one letter apart, at consecutive ordinals. A slip
     * between them compiles, because both are valid members of K.
     */
    swapRulesRefused, swapSeeExchanges, swapSend, swapSent, swapShowAlternatives,
    swapShowCandidates, swapStale, swapThisColleague, swapYouTakeInReturn,
    nurseRosterSwapWith, nurseRosterPickShift, nurseRosterNoMyShifts,
    messageColleague, leaveAttachmentRestricted,

    // shared: sign-in
    gateContinueWithApple, gateContinueWithGoogle, loginOr,
    gateAddressInSeveralOrganizations, loginPasswordRefused,
    shareDepartmentTitle, sharePdfHeading, sharePdfBody, pdfWhole, pdfMine,
    shareCalendarFile, shareCalendarFileBody, shareCalendarFileAction,
    shareSpreadsheet, shareSpreadsheetBody, shareSpreadsheetAction,
    shareLinkHeading, shareLinkWhatDepartment, shareLinkWhatMine, shareLinkWhenNote,
    shareLinkCreate, shareLinkExisting, shareLinkExistingNote, shareLinkNone,
    shareLinkExpiresLabel, shareLinkExpiredState, shareLinkActive, shareLinkRevoke,
    shareLinkRevoked, pdfFailed,
    pdfNoRows, pdfReady, pdfRosterTitle,

    // nurse app: one-to-one chat
    messagesTitle, chatTabChats, chatTabArchived, inboxTabRequests, chatTabUnread, messagesEmpty, messagesEmptyBody,
    chatArchivedEmpty, chatArchivedEmptyBody,
    messagesRetention,
    chatPinnedLabel, chatMutedLabel, chatDeleted,
    viewOnceListLabel, viewOnceYou, viewOnceScreenshot,
    shiftChangeTitle, messagesNoneYet, mediaPreviewPhotos,
    chatQuotePhoto, chatPreviewVoice, chatPreviewVideo,
    messageAttachmentFile, messageAttachmentPreview, messageAttachmentVideo, messageAttachmentAudio,
    messagesNew, messagesPickColleague,
    messagesFilterHint, messagesNoColleagues, messagesNoMatch,
    messagesColleagueUnavailable, messagesColleagueNoInbox,
    chatStarredTitle,
    chatSelectedCount, chatSelectionClear, chatPin, chatUnpin,
    chatMute, chatUnmute, chatBarUnread, chatBarRead,
    chatArchive, chatUnarchive,
    chatDonePin, chatDoneUnpin, chatDoneMute, chatDoneUnmute,
    chatDoneMarkUnread, chatDoneMarkRead, chatDoneArchive, chatDoneUnarchive,
    chatUndo, chatPinLimit, chatPartlyFailed,
    /**
     * The digits in chatMute7h, chatMute1d and chatMute1w are only part of each identifier. K
     * declares no property, so no number can be read from these constants apart from their
     * ordinals.
     */
    chatMuteTitle, chatMuteAlwaysHint, chatMute7h, chatMute1d, chatMute1w,
    chatMuteAlways, chatMuteHours, messagesUnread,
    settingsHeadWardMessage,
    shiftGroupTitle, chatYouLabel,
    chatStarredEmpty, chatStarredEmptyBody, chatStarredHint,
    chatUnstar, chatUnstarredToast, chatStarredToast, chatStar,
    messagesOlder, chatSearchClear, chatSearchGoTo,
    chatSearchHint, chatSearchNoResults, chatSearchPromptBody, chatSearchPromptTitle,
    chatActionSearch,
    chatInfoOpen, chatInfoGroupTitle, chatInfoPersonTitle,
    chatMembers, chatMembersCount, chatMembersNone, chatMembershipLocked,
    chatActionMute, chatActionUnmute, chatMutedToast, chatUnmutedToast,
    chatBlock, chatBlockBody, chatBlockTitle, chatBlockName, chatBlockedToast,
    chatUnblock, chatUnblockedToast, chatBlockedByMe, chatBlockedMe,
    chatClear, chatClearBody, chatClearConfirm, chatClearTitle, chatClearedToast,
    chatReportName, reportTitle, reportAbout, reportPickReason, reportNoteHint,
    reportNoteRequired, reportPrivacyNote, reportSend, reportSent, reportAlreadyOpen,
    /**
     * The ten reportReason constants are consecutive, from reportReasonSpam to reportReasonOther,
     * and K.values() yields them in that order. reportReasonOther is last in the run but has no
     * special status in the enum.
     */
    reportReasonSpam, reportReasonHarassment, reportReasonHateSpeech, reportReasonViolence,
    reportReasonNudity, reportReasonMisinformation, reportReasonSelfHarm,
    reportReasonImpersonation, reportReasonIntellectualProperty, reportReasonOther,
    reportSubjectMessage,
    conversationEmpty, conversationEmptyBody, conversationGone,
    messageHint, messageSend, messageAttach, chatSending, chatNotSent,
    chatSeen, chatEdited, chatForwardedLabel,
    chatQuoteGone, messagePinnedLabel, messagePinned, messageUnpinned,
    messageUnpin, chatPinMessage, chatPinMessagesLimit,
    chatCopy, chatReply, chatReplyingTo, chatReplyCancel,
    chatBackToLatest,
    assistantBusy,
    assistantUnavailable,
    // Delete
    chatDelete, chatDeleteExpired, chatDeleteForEveryone, chatDeleteForMe, chatDeleteMixed,
    chatDeleteNoteErase, chatDeleteNoteMe, chatDeleteNoteOthers, chatDeleteTitle,
    chatDeleteWindowClosed, chatDeletedToast,
    chatEdit, chatEditCancel, chatEditClosed, chatEditSave, chatEditSaved, chatEditing,
    // Forward
    chatForward, chatForwardChats, chatForwardColleagues, chatForwardNone, chatForwardPartial,
    chatForwardPick, chatForwardSend, chatForwardTo, chatForwardTooMany, chatForwardedToast,
    chatInfo, chatInfoForbidden, chatInfoNobody, chatInfoNotSeen, chatInfoSeenBy,
    chatInfoSent, chatInfoTitle,
    chatMenuLabel, chatPinnedBarLabel, chatPinnedListTitle,
    // Reactions
    chatQuickReactions, chatReactionAdd, chatReactionMore, chatReactionRemove,
    chatReactionsEmpty, chatReactionsHeader,
    // Reminders
    chatRemind, chatReminderCancel, chatReminderCancelFailed, chatReminderCancelled,
    chatReminderFailed, chatReminderInHour, chatReminderNext, chatReminderPast,
    chatReminderPick, chatReminderPickDay, chatReminderPickTime, chatReminderSet,
    chatReminderTitle, chatReminderTomorrow, chatReminderTonight,
    // Report
    chatReport,
    // Multi-select
    chatSelect, chatSelectionCancel, chatSelectionReact, chatTextCopied,
    // Translation
    chatTranslate, chatTranslateArToEn, chatTranslateEnToAr, chatTranslateLimit,
    chatTranslateNothing, chatTranslateTitle, chatTranslating,
    // Unpin
    chatUnpinBody, chatUnpinTitle,
    chatYourself, chatJumpGone,
    // Saving media to the member's own phone.
    mediaSaveToPhone,
    messagePinnedBy, shiftGroupClosed,
    viewOnceKindPhoto, viewOnceKindVideo, viewOnceKindVoice, viewOnceKindText,
    mediaTooLarge, mediaOverCount, mediaOverBatch, videoUploading, mediaCancelUpload,
    mediaUploadProgress,
    mediaAttachCamera, mediaAttachFile, mediaAttachPhotos, mediaAttachVideo,
    mediaDeniedCamera, mediaDeniedFiles, mediaDeniedPhotos,
    mediaRemove, mediaTrayItem, mediaCaptionHint, opsMinutes, opsHours,
    chatDesignTitle,
    /**
     * The six chatDesign constants after chatDesignChangedToast run from chatDesignClassic to
     * chatDesignGraphite, and chatDesignBlush is fifth, so the order is not alphabetical.
     * K.values() returns them in declaration order and builds a new array on every call.
     */
    chatDesignHint, chatDesignChangedToast, chatDesignClassic, chatDesignSage, chatDesignSand,
    chatDesignSky, chatDesignBlush, chatDesignGraphite,
    presenceOnline, presenceLastSeenToday, presenceLastSeenYesterday,
    presenceLastSeenOn, presenceTyping, presenceRecording,
    /**
     * presenceTypingOne, presenceTypingTwo and presenceTypingMany, like the three recording
     * variants below them, are separate keys. The enum holds no count logic, so whatever chooses
     * among them picks a constant by name.
     */
    presenceTypingOne, presenceTypingTwo, presenceTypingMany,
    presenceRecordingOne, presenceRecordingTwo, presenceRecordingMany,
    // Shift-conversation header and its membership log.
    shiftTeamLead, shiftTeamStaff, shiftGroupLead,
    shiftStatusStartsIn, shiftStatusInProgress, shiftStatusEnded,
    shiftGroupSecond, shiftChangeLeft, shiftChangeJoined, shiftChangeLeadOn, shiftChangeLeadOff,
    shiftChangeCauseLeave, shiftChangeCauseSwap, shiftChangeCauseCoverage, shiftChangeCauseEdit,
    chatActionAppearance,
    // View-once
    viewOnceTapView, viewOnceTapListen, viewOnceTapRead, viewOnceOpened,
    viewOnceOpenedAt, viewOnceNotOpened, viewOnceChip, viewOnceCaptured,
    viewOnceOpenFailed, viewOnceAlreadyOpened,
    viewOnceOff, viewOnceTextOn, viewOnceTrayBadge, viewOnceVoiceOn, viewOnceReading, viewOnceReplySent,
    voiceNote,
    mediaPhotoOf, mediaShared,
    mediaTabMedia, mediaTabDocs,
    mediaEmptyMedia, mediaEmptyDocs, mediaJumpToMessage, mediaLoadMore,
    mediaSave, mediaSaveDenied, mediaSaveFailed,
    mediaSavedFile, mediaSavedFiles, mediaSavedPhoto, mediaSavedPhotos,
    messageAttachmentUnavailable,
    videoFailedNetwork,
    videoOpen, mediaPlay, mediaPause,
    mediaTypePdf, mediaTypeWord, mediaTypeExcel, mediaTypePowerPoint,
    voiceDelete, voiceDeleteBody, voiceDeleteConfirm, voiceDeleteTitle, voiceDeleted,
    voiceLeaveBody, voiceLeaveConfirm, voiceLeaveStay, voiceLeaveTitle,
    voiceMicDenied, voicePauseRecording, voiceRecord, voiceRecording,
    voiceSizeLimit, voiceSpeed, voiceStartFailed, voiceTooShort, voiceUnavailable,

    // nurse app: settings
    aboutApp, aboutBuild, aboutSupport, aboutVersion, accountClosedToast, accountConnectedRow, accountEditRow, accountSavedToast,
    accountSecurityRow, accountSessionsRow,
    adminLoadMore, appName, appearanceDark, appearanceDarkHint, appearanceLight, appearanceLightHint,
    appearanceZalledor, appearanceZalledorHint, appearanceSystem, appearanceSystemHint,
    appearanceTitle, certExpired, certExpiresIn, certExpiring, certPending, certRejected, certValid, certValidUntil,
    chatSettingsRecording, chatSettingsRecordingOffToast,
    chatSettingsRecordingOnToast, chatSettingsRecordingWhy, chatSettingsTyping, chatSettingsTypingOffToast,
    chatSettingsTypingOnToast, chatSettingsTypingWhy,
    closeAccount, closeAccountConfirm, closeAccountConfirmTitle,
    closeAccountHistoryStays, closeAccountRequests, closeAccountShifts, closeAccountSoleApprover,
    closeAccountTypeToConfirm, closeAccountWhatHappens, closeAccountWord, closeAccountWordMismatch,
    connectedInUse, connectedIntro, connectedLink, connectedLinked, connectedLinkedToast,
    connectedOtherLinked, connectedTitle, connectedUnlink, connectedUnlinkBody,
    connectedUnlinkTitle, connectedUnlinkedToast, department,
    editProfileChangePhoto, editProfileName, editProfileNoRecord, editProfileNothingChanged, editProfilePhone,
    editProfilePrefs, editProfilePrefsHint, editProfileRecord, editProfileRecordNote, editProfileTitle, employeeNumber,
    employmentActive, employmentOnLeave, employmentStatus, employmentSuspended, employmentTerminated,
    /**
     * exportContains1 to exportContains7 are consecutive, so exportContains7.ordinal is
     * exportContains1.ordinal + 6. exportContainsHeading follows them directly.
     */
    exportContains1, exportContains2, exportContains3, exportContains4,
    exportContains5, exportContains6, exportContains7, exportContainsHeading,
    exportDownload, exportEmptyBody, exportEmptyTitle, exportHistoryHeading, exportIntro,
    exportKept, exportLimitReached, exportReadyUntil, exportRequest, exportRequestedOn,
    exportRequestedToast, exportRowTitle, exportSaveFailed, exportSaved,
    exportStateBuilding, exportStateExpired, exportStateFailed, exportStateQueued, exportStateReady,
    /**
     * languageNameAr through languageNameZh are thirteen consecutive constants, in alphabetical
     * order of their two-letter suffixes. language, languageChanged and languageEndonym precede
     * them, and languageNoMatch follows.
     */
    gateLegalPrefix, language, languageChanged, languageEndonym, languageNameAr,
    languageNameBn, languageNameEn, languageNameEs, languageNameFa, languageNameFr,
    languageNameHi, languageNameId, languageNamePt, languageNameRu, languageNameTr,
    languageNameUr, languageNameZh, languageNoMatch, languageSearchHint, languageSheetTitle,
    notifDeviceFailed, notifDeviceHelp, notifDeviceRegistered, notifDeviceSection,
    notifLocked, notifMasterHelp, notifMasterTitle, notifOpenSettings,
    notifPermissionBody, notifPermissionTitle, notifPhoneSettingsFailed,
    notifQuietFrom, notifQuietHelp, notifQuietSame, notifQuietTitle, notifQuietTo,
    notifReRegister, notifSettingsSaved, notifSettingsTitle, notifSoundTitle, notifTypesIntro,
    onboardingMore,
    openSourceLicences, photoCamera, photoGallery,
    photoGoogle, photoGoogleNone, photoPickFailed, photoRemove, photoRemoveConfirm,
    photoRemoveConfirmBody, photoRemoveConfirmTitle, photoRemovedToast, photoSavedToast,
    photoSheetTitle, photoVisibleNote,
    privacyLastSeenHiddenToast, privacyLastSeenShownToast, privacyOnlineHiddenToast,
    privacyOnlineShownToast, privacyPolicy, privacyShowLastSeen, privacyShowLastSeenWhy,
    privacyShowOnline, privacyShowOnlineWhy,
    profileEmployment, profileQualifications,
    profileTitle, readOnlyNote, replayHints, replayHintsConfirm,
    replayHintsConfirmBody, replayHintsConfirmTitle, replayHintsDone, replayWelcome, save,
    securityCancel, securityCancelledToast, securityChange, securityChangedToast,
    securityCodeSentToast, securityEmail, securityEnterCode, securityInUse, securityNewBody,
    securityNewTitle, securityNoPassword, securityNotice, securityPendingBody,
    securityPendingTitle, securitySame, securitySend, securityTitle,
    sessionsAppVersion, sessionsEnd, sessionsEndBody, sessionsEndOthers,
    sessionsEndOthersBody, sessionsEndOthersTitle, sessionsEndTitle,
    sessionsEndedOthersToast, sessionsEndedToast, sessionsIntro,
    sessionsLastSeen, sessionsNoOthers, sessionsThisDevice, sessionsTitle,
    sessionsUnknownDevice, settingsAbout, settingsAccount, settingsChatRow,
    settingsHeadDeputy,
    settingsHeadMe, settingsHeadMyRequests, settingsHeadMySchedule, settingsHeadNotifications,
    settingsHeadTeam, settingsHeadWard, settingsHelp, settingsPrivacyData,
    settingsPrivacyRow,
    supportAddShot, supportAnswerHint, supportAnswerSend, supportAnswerSent,
    supportBody, supportCatAccount, supportCatComplaint, supportCatOther,
    supportCatRosterLeave, supportCatSuggestion, supportCatTechnical, supportCategory, supportClose,
    supportCloseConfirmBody, supportCloseConfirmTitle, supportClosedNote,
    supportClosedNoteAdmin, supportClosedToast, supportEmailFallback,
    supportEmptyBody, supportEmptyTitle, supportErrClosed, supportErrNotClosed,
    supportErrPending, supportIntro, supportLimitReached, supportNeedBody,
    supportNeedCategory, supportNeedSubject, supportNew, supportNewTitle,
    supportOpenShot, supportReopen, supportReopenedToast, supportReplyHint,
    supportReplySend, supportReplySent, supportRowTitle, supportSend, supportSent,
    supportShotOnlyPictures, supportShotRemove, supportShotTooLarge, supportShots,
    supportShotsFull, supportShotsHint, supportStateAnswered, supportStateClosed,
    supportStateOpen, supportSubject, supportTeam, supportTicketTitle, supportYou,
    /**
     * telemetryNever1 to telemetryNever4 and telemetrySent1 to telemetrySent7 each occupy
     * consecutive ordinals. The heading constants telemetryNeverHeading and telemetrySentHeading
     * come right after their numbered runs.
     */
    telemetryCanStop, telemetryCollectedTitle, telemetryKept, telemetryNever1,
    telemetryNever2, telemetryNever3, telemetryNever4, telemetryNeverHeading,
    telemetryOffToast, telemetryOnToast, telemetryRowOff, telemetryRowOn,
    telemetryRowTitle, telemetrySent1, telemetrySent2, telemetrySent3,
    telemetrySent4, telemetrySent5, telemetrySent6, telemetrySent7,
    telemetrySentHeading, telemetrySwitchSubtitle, telemetrySwitchTitle, telemetryWhatLink,
    telemetryWhy, termsOfUse, versionLine,

    // nurse app: no-employer info + job application
    countryChoose, countrySearchHint, countryNoMatch, countrySoon,
    jobAlreadyWaiting, jobChangeHospital, jobDepartmentQuestion, jobDetailsTitle,
    jobEmployeeNumber, jobNoDepartments, jobPhone, jobQuestion, jobSubmit,
    noticeDone, noticeMarkedRead, onboardingCheckAgain, onboardingMoreSoon,
    onboardingRejectedReason, onboardingRejectedTitle, onboardingResubmit,
    onboardingStep, onboardingSubmittedOn, onboardingVerifiedBody,
    onboardingVerifiedTitle, onboardingWaitingBody,

    // nurse app: profile setup (verification onboarding)
    profileCivilNumber, profileCivilNumberRule, profileCivilNumberTaken,
    profileContinue, profileEmployeeNumber, profileEnglishLettersOnly, profileFirstName,
    profileGender, profileGenderFemale, profileGenderMale, profileLastName, profileMiddleName,
    profileNationality, profilePhoneInvalid, profilePhoneOptional, profileRequired, profileResidency,
    profileResidencyOmani, profileResidencyResident, profileSavedToast, profileSetupSubtitle,
    profileSetupTitle, verificationSentToast,
    workplaceArea, workplaceChoose, workplaceContinue, workplaceCountry,
    workplaceGovernorate, workplaceHospital, workplaceNoHospitals, workplaceSavedToast,
    workplaceSector, workplaceSubtitle, workplaceTitle,

    // web app: administrator + supervisor
    absenceAbsent,
    absenceBody, absenceNote, absenceNoteHint, absenceRecorded, absenceRecordedGap,
    absenceSick, acceptAsGap,
    acceptGapReason, actionForbidden, actual,
    adminEditTitle, adminEditedToast, analysisTitle, announcementsTitle,
    appliesNextRoster,
    approvalsTitle, approveLeadWarning, approveRosterConfirm, approveSchedule,
    approved, approvedAndSent, approvedLeaveRespected, auditAllActions,
    auditAllWards, auditAnyDate, auditClearFilters, auditEmpty,
    auditFilterBy, auditLoadMore, auditNoMatch, auditOnlyAction,
    auditOnlyActor, auditOnlySubject, auditSystemActor, auditTitle,
    basicRulesIntro, basicRulesLocked, basicRulesTitle,
    blockedByConflicts, canLeadShift, cancelRoster, cancelRosterBody, cancelRosterReason,
    cannotGenerate, certifications, conflictsCritical, conflictsPreferences,
    conflictsTitle, conflictsWarnings, coverageByDepartment, covered,
    /**
     * dowFri, dowMon, dowSat, dowSun, dowThu, dowTue and dowWed are in alphabetical order, like
     * the short day names earlier. Their ordinals therefore do not follow the week: dowMon's
     * ordinal is dowFri's plus one.
     */
    createRoster, createRosterDisabled, daysCount, dowFri, dowMon, dowSat,
    dowSun, dowThu, dowTue, dowWed, dragToReorder, dutyRotaAction, dutyRotaBalance,
    dutyRotaDepartment, dutyRotaDes, dutyRotaDueD, dutyRotaExtended,
    dutyRotaFinal, dutyRotaFrom, dutyRotaGovernorate, dutyRotaHrs,
    dutyRotaInstitution, dutyRotaManual, dutyRotaMinistry, dutyRotaName,
    dutyRotaOfficialHours, dutyRotaOld, dutyRotaOvertimeD, dutyRotaPage,
    dutyRotaPo, dutyRotaRamadan, dutyRotaRuleA, dutyRotaRuleB,
    dutyRotaRuleC, dutyRotaSn, dutyRotaStNo,
    dutyRotaStaffNurse, dutyRotaTitle, dutyRotaTo, dutyRotaTotal, dutyRotaWorkedD,
    dutyRotaWorkedHrs, editAddShift, editBlockedPublished, editChangeShift,
    editCreates, editMakeInCharge, editNeedsPublish, editNoConflictChange,
    editNobodyFree, editNotifies, editOverrideNote, editPastDay,
    editPickNurse, editPickShift, editPreviewTitle, editReason,
    editReasonOptional, editRecordAbsence, editRemove, editReplace,
    editResolves, editReturnsToDraft, editSave, editSaved, equalActionTitle,
    equalFigDutyDays, equalIntro, equalOutsideShare, everyoneHasShifts,
    exceptionAuthorised,
    executiveTitle, expiresInDays, fairnessHours, fairnessNight,
    fairnessWeekend, fillShift,
    fixedPatternAdd, fixedPatternCount, fixedPatternDayHint, fixedPatternEmpty,
    fixedPatternIntro, fixedPatternNeedsDay, fixedPatternNoneLeft, fixedPatternNothingToSave,
    fixedPatternPick, fixedPatternRemove, fixedPatternRemoveBody, fixedPatternRemoveTitle,
    fixedPatternSaved, fixedPatternTitle,
    gapAccepted, gapComposition, gapHeadcount, gapsAccepted, generateNow,
    generateOverlap, generateSchedule, generateTitle, generating,
    generationFailed, generationInfeasible, headOffRoster,
    homeHeadShortBy, homeHeadShortOnExperience, hoursThisPeriod,
    inChargeMostExperienced, leadershipEmpty, leadershipExample, leadershipHint,
    manageEmployee, manageSaved, myRequestsTitle, navMore, nightCapEmpty,
    nightCapIntro, nightCapMost, nightCapNoneLeft, nightCapRemove, nightCapRemoveBody,
    /**
     * no is an ordinary identifier here, and yes is declared far below it. Their ordinals are not
     * adjacent, and nothing in K pairs them.
     */
    nightCapRemoveTitle, nightCapSuggested, nightCapTitle, nightsThisCycle, no,
    noConflicts, noPublishedRoster, noShiftsBecause, noStaff, northStar,
    noticeSheetTitle, nurseOneShiftPerDay, officialMornings,
    officialMorningsHint, oneInChargePerShift, overrideAction, overrideConfirm,
    overrideHint, overrideReason, overridesRecorded,
    period, periodFromTo, policiesTitle, policyAddWarning, policyAffectedRosters,
    policyAllowedRange, policyApplyFrom, policyCancelScheduled,
    policyCancelScheduledBody, policyCancelScheduledConfirm, policyChanged,
    policyDecrease, policyDefault, policyDocumentedDefault,
    policyEdit, policyEditScheduled, policyEffectiveFrom, policyFairnessBudget, policyFixed,
    policyFixedGroup, policyFixedGroupNote, policyFixedNote, policyHard, policyImpact,
    policyIncrease, policyKeepScheduled, policyLadderOrder,
    policyLadderStep, policyMaximumLabel, policyMinAboveMax,
    policyMinimumLabel, policyNature, policyNatureStated, policyNeedsOneEntry,
    policyOutOfRange, policyPercent, policyPreference,
    policyRemoveEntry, policyRequiredCount, policyRestoreDefault, policyScheduled,
    policyScheduledCancelled, policyScheduledNotYours, policyScheduledTitle, policyScopeGroup,
    policyScopeHospital, policyScopeWard, policySelectOptions, policySoft, policyTransition,
    policyValue, policyVariable, policyVariableGroup, policyVariableGroupNote,
    policyVariableNote, policyWarningDaysUnit, publishBy, publishConfirmDiff,
    publishConfirmTitle, publishLeadDays, publishNeedsApproval, publishSchedule,
    published, qualityFlexibleBreaks, qualityLeads,
    qualityLeadsMissing, qualityLeftOut, qualityNoOmani, qualityOverCap,
    qualityOverCapExtra, qualityOverCapNone, qualityTitle, required,
    returnForChanges, returnForChangesReason, returnedForChanges,
    reviewAndApprove, reviewEditOnRoster, reviewReturnedBy, reviewReturnedTitle,
    reviewTitle, reviewViewRoster, rosterBackToToday, rosterCanLead,
    rosterCancelled, rosterCheck, rosterCheckBlocked, rosterCheckNotes,
    rosterCheckReady, rosterCheckReadyBody, rosterCheckTitle, rosterContinuous,
    rosterCoverageNone, rosterCoverageWeekday, rosterCoverageWeekend,
    rosterCurrent, rosterFirstStart, rosterFirstStartConfirmBody,
    rosterFirstStartConfirmTitle, rosterFirstStartHint, rosterFixCoverage, rosterFixRules,
    rosterFixShifts, rosterFixTeam, rosterFixTemporary, rosterFourWeeks,
    rosterHubActionEdit, rosterHubActionEditUpcoming, rosterHubActionPdf, rosterHubActionVersions,
    rosterHubActionWithdraw, rosterHubApproved, rosterHubCanLead, rosterHubContinue,
    rosterHubDayOf, rosterHubEarlier, rosterHubFairnessTitle,
    rosterHubFigAverage, rosterHubFigHolidays, rosterHubFigNights, rosterHubFigWeekends,
    rosterHubFiguresEmpty, rosterHubFixed, rosterHubHolidaysAdd, rosterHubHolidaysBullet,
    rosterHubHolidaysDuplicate, rosterHubHolidaysEmpty, rosterHubHolidaysHint,
    rosterHubHolidaysNone, rosterHubHolidaysRemove, rosterHubHolidaysRemoveTitle,
    rosterHubHolidaysSaved, rosterHubHolidaysTitle, rosterHubHolidaysUnset, rosterHubLeavesNone,
    rosterHubLeavesTitle, rosterHubNoApprovedBody, rosterHubNoApprovedTitle,
    rosterHubPreview, rosterHubPreviewHint,
    rosterHubSwap, rosterHubSwapNone, rosterHubSwapOff, rosterHubSwapPick, rosterHubUpcoming,
    rosterHubVariable, rosterHubWardSetup, rosterHubWeekOf, rosterHubWhoLeads,
    rosterHubWhoLeadsHint, rosterHubWithdrawBody,
    rosterHubWithdrawDone, rosterHubWithdrawNeedsPublish, rosterHubWithdrawReleased,
    rosterHubWithdrawStarted, rosterHubWithdrawTitle, rosterPeriodEarlier,
    rosterPeriodLater, rosterPeriodsTitle, rosterSetupCoverage, rosterSetupPeriod,
    rosterSetupShifts, rosterSetupTeam, rosterSetupTitle, rosterSplitsWeekend,
    rosterSuggestionApply, rosterSuggestionBody, rosterSuggestionConfirmBody,
    rosterSuggestionConfirmTitle, rosterSuggestionTitle, rosterUpcoming,
    rule, ruleDaysPerNight, ruleFrom, ruleLoneNightShare, ruleNightsCount,
    ruleOff, ruleOffConfirm, ruleOffConfirmTitle, ruleSharePercent, ruleSwitchOff,
    ruleTransitionBan, rulesClashBody, rulesClashTitle, rulesEmptyTitle,
    rulesGroupCoverage, rulesGroupFairness, rulesGroupHours, rulesGroupRest,
    rulesReadOnly, saved, scheduleHealth, scoreCoverage, scoreCritical,
    scoreFairness, scoreOvertime, scoreOvertimeValue, scorePreferences,
    scoreUnfilled, scoreWarnings, searchStaff,
    seniorityOrderHint, seniorityOrderTitle, settingsHeadCall,
    settingsHeadIsDeputy, settingsHeadNoPhone, settingsHeadNoShifts,
    settingsHeadPhone, settingsHeadShifts, settingsHeadTeamNoMatch, shiftEndLabel,
    shiftOwnHours,
    shiftStartLabel, shiftsSheetTitle,
    slotConflictFixOnRoster,
    staffingTitle,
    stageConflicts, stageOptimizing, stagePreparing, stageRules,
    stageScoring, stepAllEligible, stepDepartment, stepFacilityFloat,
    submitForReview, submittedForReview, swapNoticeDays, swapNoticeIs,
    teamAverage, temporaryAdd, temporaryEmptyTitle, temporaryFromNurse,
    temporaryLeaveApproved, temporaryLeaveWaiting, temporaryPendingCount,
    timeLimited, totalWorkforce, uncovered, unmetHeader, unmetNone, unmetTitle,
    unresolvedShortages, versionAdded,
    versionChanges, versionDiffAgainst, versionDiffNone, versionDiffTitle,
    versionNumber, versionRemoved, versionsTitle, vrEmergencyCoverage,
    vrGenerated, vrLeaveApproval, vrManualEdit, vrPolicyRegeneration,
    vrRosterRequest, vrSwap, weekendFriOffSatWork, weekendFriWorkSatOff,
    weekendFullOff, weekendFullWork, whyAssigned, whyExcluded, workforceTitle,
    /**
     * After yes, the alphabetical run of this section ends. generationPaused and the keys that
     * follow are declared in the order shown rather than by name.
     */
    workload, yes, generationPaused, editAddNurse, scheduleDayEmpty, reviewRoster, scheduleTitle,
    homeHeadUrgent, homeHeadNothingUrgent, homeHeadEmergencyLeave,
    homeHeadSwapDue, homeHeadReqLeave, homeHeadReqSwap,
    homeHeadReqCover, homeHeadReqJoin, homeHeadReqRoster, homeHeadWaiting, homeHeadRequestsWaiting,
    onDutyOfferAccepted, onDutyOfferOut, onDutyOfferWaiting, onDutyFindSubstitute, onDutyNoCandidates,
    homeHeadOpenRoster, onDutyPickHint, onDutySend, onDutySent, onDutyRecommended,
    onDutyMakeLead, onDutyMakeLeadBody, onDutyMakeLeadConfirm, onDutyMakeLeadDone, onDutyRosterMoved,
    homeHeadPrevious, homeHeadNonePrevious, onDutyHandoverIn,
    staffLeaveTitle, staffLeaveEntryHint, staffLeaveNone, staffLeaveNoneBody,
    staffLeaveApprovedCount, staffLeaveAwaitingCount, sectionToday,
    staffLeaveGroupWeek, staffLeaveGroupLater, staffLeavePendingApproval,
    staffLeaveReturns, staffLeaveStarts, staffLeaveReturnUnknown,
    staffLeaveBackOn, leaveDays,
    inboxKindLeave, inboxKindSwap, inboxKindCover, inboxKindJoin,
    inboxKindInRoster, inboxKindRoster, inboxShowOlder,
    leaveUrgent, inboxLeaveGapToast, inboxLeaveGapOpen, inboxSwapWaitsColleague,
    adminDecisionReason, coverRejectTitle, coverRejectLabel, coverReject,
    coverApprovedToast, coverRejectedToast,
    inboxCoverGone, coverChainAccepted, coverApprove,
    inRosterRejectTitle, inRosterRejectLabel, inRosterReject, inRosterApprovedToast, inRosterRejectedToast,
    inRosterKindOff, inRosterKindWork, inRosterApprove,
    leaveApprovedCoverNow, decisionSaved, leaveOverdrawTitle, leaveOverdrawBody,
    leaveOverdrawConfirm, leaveDecisionNeedsImpact,
    leaveImpact, returnForInfo, returnReasonLabel,
    rejectHint, ownRequestPending, affectedShifts, wouldBeUncovered,
    leaveNoLeaderLeft, eligibleReplacements, leaveImpactNoRoster, leaveImpactReopensRoster,
    leaveShortTitle, leaveShortBy, leaveCanCover, swapApprovedDone,
    swapRejectedDone, swapExchange, swapGoesTo, swapWith, systemChecks,
    swapRulesPassedAtAcceptance, swapRulesPassedAtFiling,
    /**
     * The seven swapCheck constants run consecutively from swapCheckLeadTime to swapCheckInCharge.
     * Their declared order, not the alphabet, decides iteration and comparison.
     */
    swapCheckLeadTime, swapCheckSkills, swapCheckRest, swapCheckHours,
    swapCheckCoverage, swapCheckSkillMix, swapCheckInCharge,
    /**
     * approve and reject are short stand-alone keys, distinct from adminApprove, coverApprove and
     * inRosterApprove. Each is referenced only by its own identifier.
     */
    approve, reject, rejectReason, swapApproveNeedsDetails, swapRejectConsequence,
    swapRejectConfirm, requestsTitle, nothingPending,
    swapsPublishedOnly, leaveTitle, swapLabel, inboxBadgeLabel,
    settingsHeadDeputyIntro, settingsHeadDeputyNone, settingsHeadDeputyNoneBody,
    settingsHeadDeputyAppoint, settingsHeadDeputyAppointed, settingsHeadDeputyEndTitle,
    settingsHeadDeputyEndBody, settingsHeadDeputyEnd, settingsHeadDeputyEnded,
    settingsHeadDeputyRunning,
    settingsHeadDeputyUpcoming, settingsHeadDeputyConfirmTitle,
    settingsHeadDeputyConfirmBody, settingsHeadDeputyConfirm, settingsHeadDeputyPick,
    settingsHeadDeputyNoNurses, settingsHeadDeputyFrom, settingsHeadDeputyTo,
    settingsHeadDeputyLeaveHint,
    staffingCopyTitle, staffingLede, staffingReadOnly,
    staffingNoShifts, staffingNoShiftsBody, staffingUnset,
    staffingSaved, staffingHeadcountLabel, staffingHeadcountNote,
    staffingOtherRules, staffingOtherRulesNote,
    staffingCopyBody, staffingCopyAction,
    staffingCopied,
    joinRequestsTitle, joinRequestsNote, adminFilterPending,
    adminVerificationsEmpty, adminApproveConfirm,
    joinApproveBody, adminApprove, adminRejectTitle, adminRejectReason,
    adminRejectReasonRequired, adminReject,
    adminSectorGovernment, adminSectorPrivate,
    adminEmail, adminPhone, adminNationality, adminGender,
    adminEmployeeNumber, adminHospital, adminLocation, adminDepartment, adminJob,
    adminSubmitted, adminDecided,
    adminErrHasHead, adminErrEmployeeTaken, adminErrSameDepartment, adminErrSameRole,
    adminErrEmailInUse, adminErrJobSoon, adminErrDepartmentSoon,
    adminEditNothing, adminErrProfileNeeds,
    adminWhyAlreadyClosed, adminWhySelf, adminWhyLastAdmin, adminWhyNotVerified,
    adminWhyRoleNotManageable, adminWhyNotActive, adminWhyNoProfile,
    adminWhyPosting, adminEditHint,
    adminEditCurrentPhone, adminReasonLabel,
    adminReasonHint,
    wardAttentionTitle, wardAttentionNone, wardAttentionNoneBody,
    wardAttentionAsOf, wardMetricGaps, wardMetricOverdue, wardMetricStaffing,
    wardMetricNightSpread, wardMetricOvertime, wardMetricCertifications,
    wardMetricInCharge, wardReasonGaps, wardReasonInCharge,
    wardReasonOverdue, wardReasonUnderstaffed, wardReasonNights,
    wardReasonOvertime, wardReasonCertifications, wardReasonNone,
    /**
     * The wardLevel constants are declared Critical, High, Medium, Ok, so wardLevelCritical <
     * wardLevelOk under compareTo.
     */
    wardLevelCritical, wardLevelHigh, wardLevelMedium, wardLevelOk,
    navRequests, navCoverage, navMessages, approvalsSubtitle,
    rejectRegistrationBody, roleClaimed, roleClaimedHint, hospital, appliedAt,
    approveRegistration,
    grantedRole, noGrantableRoles, claimNotGrantable, placement, placementHint,
    pickRoleToGrant, coverageTitle,
    coverageNothingToDecide, coverageReadOnly,
    atRisk, candidates, offerAlreadyWaiting, swapNoCandidates,
    offerSentShort, sendOffer, offerSent,
    coverChainOffered, coverChainRejected, coverChainDeclined,
    coverChainExpired, coverChainWithdrawn, coverNobody, coverNobodyHint,
    audienceHospital, audienceRole, audienceDepartment, audienceSelected,
    opsAudAll, opsAudHospital, opsAudDepartment, opsAudRole, opsAudUnverified,
    announcementNew, announcementsEmpty, announcementPending,
    announcementRecipients, announcementDelivered, announcementRead,
    announcementConfirm, announcementOverridesQuiet, announcementSend, announcementSent,
    announcementNeedsText, announcementNeedsAudience,
    announcementReach, announcementCounting,
    announcementAudience, announcementTitleField, announcementMessageField,
    /**
     * urgencyNormal, urgencyHigh and urgencyCritical are declared in that order, so urgencyNormal
     * < urgencyCritical by ordinal, the reverse of the wardLevel constants above. compareTo on K
     * reflects nothing but declaration order.
     */
    announcementUrgency, urgencyNormal, urgencyHigh, urgencyCritical,
    manageReason, manageSelf, manageEnded, managePosting, manageNoPosting,
    manageAccess, manageReactivate, manageReactivateNote,
    manageSuspend, manageSuspendBody, manageOffboard, manageOffboardBody,
    manageEditDetails, competencyRecordSkill, competencyVerifyCertificate,
    manageChargeCapable, manageChangeRole, manageTransfer, manageTransferHint, manageNoOtherWard,
    manageNameEn, manageEmploymentType,
    employmentFullTime, employmentPartTime, employmentContract, employmentLocum,
    manageJoiningDate, manageNothingToSave,
    competencyDatesInvalid, competencyCatalogueEmpty, competencyAddType, competencyVerificationNote,
    competencyRequired, skills, competencyIssuedAt, competencyNoExpiry,
    competencyExpiresAt, competencyLevel, competencyCode,
    manageNameAr, onDutyHandoverHistory,
    adminAccountsEmpty, adminAccountsEmptyBody, adminAccountsSearchHint,
    adminAccountsTitle, adminActClose, adminActEdit, adminActMove,
    adminActRole, adminActUnverify, adminActionsTitle, adminApproveBody,
    adminBadgePlatformAdmin, adminBadgeYou, adminCloseBody, adminCloseConfirm,
    adminCloseTitle, adminCloseTypeBody, adminCloseTypeTitle, adminCloseWord,
    adminClosedAccount, adminClosedToast, adminCreatedOn,
    adminErrorsAnonymous, adminErrorsEmptyBody, adminErrorsEmptyTitle,
    adminErrorsFirstSeen, adminErrorsLastSeen, adminErrorsNoStack,
    /**
     * adminErrorsRange30 precedes adminErrorsRange7 and adminErrorsRange90 because the names sort
     * character by character. Their ordinals give no numeric order.
     */
    adminErrorsRange30, adminErrorsRange7, adminErrorsRange90, adminErrorsSamples,
    adminErrorsSignedIn, adminErrorsTimes, adminErrorsTitle, adminErrorsUsers,
    adminErrorsEyebrow, adminErrorsSheetTitle, adminErrorsResolveButton, adminErrorsResolving,
    adminErrorsResolved, adminErrorsResolveFailed,
    adminFilterAny, adminFilterApply, adminFilterClear, adminFilterState,
    adminFilters, adminHistory, adminHistoryEmpty, adminLastSignIn,
    adminMoveConfirm, adminMoveConfirmTitle, adminMoveCurrent, adminMoveHint,
    adminMoveOtherHospital, adminMoveTitle, adminMovedToast,
    adminNeverSignedIn, adminRoleChangedToast, adminRoleConfirm,
    adminRoleConfirmTitle, adminRoleCurrent, adminRoleHint, adminRoleTitle,
    adminSectionAccounts, adminSectionRequests, adminSoon, adminStateAll,
    adminStateClosed, adminStatePreliminary, adminStateRejected,
    adminStateVerified, adminStateWaiting, adminUnverifiedToast,
    adminUnverifyBody, adminUnverifyConfirm, adminUnverifyTitle,
    adminVerificationsTitle, adminVerifiedBy, adminVerifiedOn,
    opsAccountsByState, opsActiveToday, opsActivityAll, opsActivityEmpty,
    opsActivityEmptyBody, opsActivityTitle,
    opsAlertBackupStale, opsAlertNoHead, opsAlertPushDark, opsAlertPushFailing,
    opsAlertReports, opsAlertRequestWaiting, opsAlertRosterEnding,
    opsAlertRosterMissing, opsAlertsTitle,
    opsAvgDecision, opsBcConfirm, opsBcEveryHospital, opsBcNeedsDepartment,
    opsBcNeedsHospital, opsBcNeedsRoles, opsBcNew, opsBcPickDepartment,
    opsBcPickHospital, opsBcPickRoles, opsBcReach, opsBcRoleIn,
    opsBcTitle, opsBcTitleHint, opsCenterTitle,
    opsDays, opsDecidedCount, opsDepartments,
    opsDepartmentsCount, opsFigAccepted, opsFigBackupAt, opsFigBackupMax,
    opsFigConnections, opsFigErrors, opsFigFailed, opsFigLast24,
    opsFigLatency, opsFigMigration, opsFigP95, opsFigPending,
    opsFigRefused, opsFigRps, opsFigSent, opsFigStarted,
    opsFigSuppressed, opsFigVersion, opsFigWorkers, opsGapsToday,
    opsGapsUnavailable, opsHeadName, opsHeadsCount, opsHealthTitle,
    opsHospitalAccounts, opsHospitals, opsHospitalsEmpty, opsHospitalsEmptyBody,
    opsHospitalsTitle, opsNavBroadcasts, opsNavCenter, opsNavReports,
    opsNewWeek, opsNoHead, opsOldestWaiting, opsPendingDecisions,
    opsPendingJoins, opsPendingRequests, opsPlatform,
    opsReasonAwaitsAi, opsReasonModelMissing, opsReasonNoDecisions,
    opsReasonNoReport, opsReasonNoRoster, opsReasonNotConfigured,
    opsReasonProbe, opsReasonRedis, opsReasonTimeout, opsReasonUnreachable,
    opsRepAbout, opsRepClosed, opsRepClosedEmpty, opsRepDecision,
    opsRepDismiss, opsRepDismissBody, opsRepDismissTitle, opsRepDismissedToast,
    opsRepEmpty, opsRepEmptyBody, opsRepExcerpt, opsRepFileUnavailable,
    opsRepFiles, opsRepFrom, opsRepHarassment, opsRepInappropriate,
    opsRepNote, opsRepOpen, opsRepOpenAccount, opsRepOther,
    opsRepRemove, opsRepRemoveBody, opsRepRemoveTitle, opsRepRemovedToast,
    opsRepReporter, opsRepResolve, opsRepResolveBody, opsRepResolveTitle,
    opsRepResolvedToast, opsRepSpam, opsRepStatusDismissed, opsRepStatusResolved,
    opsRepSubject, opsRepTitle, opsRepWhere,
    opsRequestsTitle, opsRosterNext, opsRosterNone, opsRosterNow,
    opsStaffByJob, opsStaffCount, opsStateDown, opsStateNotConfigured,
    opsStateOk, opsStateWarn, opsSvcAi, opsSvcApi, opsSvcBackup,
    opsSvcCache, opsSvcDatabase, opsSvcEmail, opsSvcPush, opsSvcStorage,
    opsSvcVersion, opsUnavailable, opsUnderMinute, opsWardsTitle,
    opsWardsWithRoster, opsWardsWithoutRoster, opsWindowDays, opsWindows,
    pilotAllHospitals, pilotAllWards, pilotAsOf, pilotBaselineBefore,
    pilotBaselineChange, pilotBaselineChooseHospital, pilotBaselineClear,
    pilotBaselineEdit, pilotBaselineHint, pilotBaselineNotEntered,
    pilotBaselineNote, pilotBaselineNow, pilotBaselinePickDate,
    pilotBaselineSaved, pilotBaselineSheetTitle, pilotBaselineTitle,
    pilotBaselineValue, pilotBreakdown, pilotDataFrom, pilotDefinition,
    pilotEmptyBody, pilotEmptyTitle, pilotErrPeriod, pilotExport,
    pilotExportCsv, pilotExportFailed, pilotExportPdf, pilotGenerated,
    pilotGoLiveNeeded, pilotHospital, pilotNotMeasurable,
    pilotPartialMonth, pilotPickDates, pilotPreset30, pilotPreset90,
    pilotPresetCustom, pilotPresetGoLive, pilotPresetMonth, pilotPrivacyNote,
    pilotReasonNoData, pilotTitle, pilotTrend, pilotUnitDays,
    pilotUnitPerMonth, pilotWard,
    /**
     * str is part of each identifier from strAiBusy onward. It is not an accessor or namespace,
     * and these keys are referenced as K.strAiBusy like any other.
     */
    strAiBusy,
    strAiDraftTooLong, strAiHint, strAiLanguageMismatch, strAiMeaning,
    strAiNeedDraft, strAiRefused, strAiRewrite, strAiRewriting,
    strAiSuggestion,
    strAiUnavailable, strAiUse, strAiUsed, strAlertLow, strAllTime,
    strAverage, strBackToSummary, strBlurb, strConfirmBody,
    strConfirmTitle, strCount, strDistribution, strEditReply,
    strEmptyBody, strEmptyFilteredBody, strEmptyFilteredTitle, strEmptyTitle,
    strErrConnection, strErrDns, strErrHttp, strErrOther, strErrReplyTooLong,
    strErrStoreNotConfigured, strErrStoreRejected, strErrStoreUnreachable,
    strErrTimeout, strFilterLanguage, strFilterPeriod, strFilterStars,
    /**
     * strLast30 comes before strLast7 for the same character-by-character reason as the
     * adminErrorsRange keys. Ordinal order among them does not follow their digits.
     */
    strFilterVersion, strLast30, strLast7, strLineError, strLineNotPublished,
    strLineUnconfigured, strLineUnknown, strLoadingCaption, strMomentActiveDays,
    strMomentLeave, strMomentSwap, strNewCount, strNewMeaning,
    strNoAverage, strNotPublished, strOpenAll,
    strOptionsLimited, strPeriodsNote, strPromptsArrived,
    strPromptsAsked, strPromptsDisabled, strPromptsEnabled,
    strPromptsFooter, strPromptsHint, strPromptsStateOff, strPromptsStateOn,
    strPromptsSwitch, strPromptsTitle, strReply, strReplyAccepted,
    strReplyLanguage, strReplyLanguageAuto, strReplyLanguageHint,
    strReplyPending, strReplyPublicNote, strReplyWhyEmpty,
    strReportsBucket, strReportsFailed, strReportsNotConfigured,
    strReportsPermission, strSend, strShowing, strStarsCount,
    strStarsOnly, strStarsOutOf, strStatusLastSuccess,
    strStatusLastSync, strStatusNever, strStatusNoSuccess, strStatusNotConnected,
    strStatusTitle,
    strStoreAll, strStoreAndroid,
    strStoreIos, strSyncNow, strSynced,
    strSyncing, strTemplateLangAr, strTemplateLangEn, strTemplateLanguage,
    strTemplatePick, strTemplates,
    /**
     * Each of the twenty strTpl topics is a Text constant immediately followed by its Title
     * constant, so strTplAccessibilityTitle.ordinal is strTplAccessibilityText.ordinal + 1. The
     * same holds through strTplThanks, including the pair that spans a line break.
     */
    strTitle, strTplAccessibilityText, strTplAccessibilityTitle,
    strTplAppearanceText, strTplAppearanceTitle, strTplChatText, strTplChatTitle,
    strTplDetailsText, strTplDetailsTitle, strTplFollowupText, strTplFollowupTitle,
    strTplLanguageText, strTplLanguageTitle, strTplNotificationsText, strTplNotificationsTitle,
    strTplPositiveText, strTplPositiveTitle, strTplPrivacyText, strTplPrivacyTitle,
    strTplReliabilityText, strTplReliabilityTitle, strTplRemindersText, strTplRemindersTitle,
    strTplRequestsText, strTplRequestsTitle, strTplRosterText, strTplRosterTitle,
    strTplSigninText, strTplSigninTitle, strTplSlowText, strTplSlowTitle,
    strTplStoppedText, strTplStoppedTitle, strTplSuggestionText,
    strTplSuggestionTitle, strTplSwapsText, strTplSwapsTitle,
    strTplSyncText, strTplSyncTitle, strTplThanksText, strTplThanksTitle,
    strTrend, strVersions,
    strWeekCount, strYourReply,
    supportAdminEmpty, supportAdminEmptyBody, supportAdminNoneWaiting,
    supportAdminTitle, supportAdminWaiting, supportFilterAll,
    exceptionOnShift,
    loginContinue, loginEmailLabel,
    loginPasswordAndCodeRequired, loginPasswordIncomplete, loginPasswordLabel,
    loginPasswordNote, loginWithPassword, passwordHide, passwordShow,
    nurseHomeGroup, onDutyHandoverWrite, onDutyHandoverHint, nurseHomeHandoverLeadOnly,

    // nurse app: coach marks (first-use guidance)
    coachChatAttachBody, coachChatAttachSheetBody, coachChatAttachSheetTitle,
    coachChatAttachTitle, coachChatDoubleTapBody, coachChatDoubleTapTitle,
    coachChatHoldBody, coachChatHoldTitle, coachChatListBody, coachChatListTitle,
    coachChatMenuBody, coachChatMenuTitle, coachChatOptionsBody,
    coachChatOptionsTitle, coachChatPhotoBody, coachChatPhotoTitle,
    coachChatPinnedBody, coachChatPinnedTitle, coachChatSearchBody,
    coachChatSearchTitle, coachChatSendBody, coachChatSendTitle,
    coachChatSwipeBody, coachChatSwipeTitle, coachDone, coachFastTitle,
    coachGestureDoubleTap, coachGestureLongPress, coachGestureSwipe,
    coachGestureTap, coachNext,
    coachPauseTitle, coachPlayerBackBody, coachPlayerBackTitle,
    coachPlayerFastBody, coachPlayerForwardBody, coachPlayerForwardTitle,
    coachPlayerSeekChip, coachPlayerTapBody, coachSkip,

    voiceSlideToCancel, voiceResumeRecording, voiceJoinFailed,
    videoSeekForward, videoSeekBackward, videoSeekSeconds, videoSpeed, videoMute, videoUnmute,
    videoSave, videoSaving, videoSaved, videoSaveDenied, videoSaveFailed, videoFailedDecoder,
    /**
     * otpIssuedTitle is declared here, far from otpIssuedSubtitle near the top. The two are
     * independent constants with unrelated ordinals.
     */
    messageAttachmentForbidden, otpIssuedTitle, otpNewCodeNeedsPassword, otpNewCodeWithPassword,
    chatDiscardTitle, chatDiscardBody, chatDiscardConfirm, chatActionMessage,
    inRosterChecking,
    inRosterNote, inRosterOffLeft, inRosterSwapInstead,
    inRosterChecks, inRosterCover, inRosterHard, inRosterNoFindings,
    inRosterSoft,
    leaveAttachmentHidden, leaveAttachmentMedical, leaveAttachmentNoPreview, leaveAttachmentOpen,
    leaveAttachmentRemove, leaveAttachmentSupporting,
    leaveDocumentAfterDays, leaveDocumentRequiredNote, leaveEmpty, leaveSpanLine,
    nextRosterEmpty, nextRosterEmptyBody,
    nextRosterTab, noRequestsInStatus, noRequestsInStatusBody, requestsFilterAll,
    swapEmpty, timelineCurrent, timelineDone,
    timelineNotStarted, offerNightOff,
    swapCandidateAnon, swapCompatNote, swapExchangesHeader, swapNoGiveaway, swapNoGiveawayWhy,
    /**
     * errorRequestId is another error key outside the earlier error keys, and pressBackAgainToExit
     * follows it. Both continue the single sequence.
     */
    availHint, inboxTabWaiting, rosterUnansweredCritical, messagesBroadcast, errorRequestId,
    pressBackAgainToExit,
    /**
     * The ten leaveCover constants, from leaveCoverAfterApproval to leaveCoverTitle, are
     * alphabetical and consecutive.
     */
    leaveCoverAfterApproval, leaveCoverAssign, leaveCoverAssigned,
    leaveCoverNone, leaveCoverNotPublished, leaveCoverOffer, leaveCoverPickHint,
    leaveCoverReplaced, leaveCoverStaysCovered, leaveCoverTitle,
    /**
     * The rosterCheckDrop and rosterCheckHonour keys come as parallel Body, Item and Title
     * triples. rosterCheckItemDropped and rosterCheckItemHonoured follow them.
     */
    rosterCheckDropBody, rosterCheckDropItem, rosterCheckDropTitle,
    rosterCheckHonourBody, rosterCheckHonourItem, rosterCheckHonourTitle,
    rosterCheckItemDropped, rosterCheckItemHonoured,
    /**
     * The temporary keys here are alphabetical, while temporaryAdd, temporaryEmptyTitle and others
     * were declared in the web section. A search by prefix has to cover both places.
     */
    temporaryAccept, temporaryAccepted, temporaryAddTitle, temporaryAdded,
    temporaryDates, temporaryDaysChosen, temporaryDelete, temporaryDeleteBody,
    temporaryDeleteTitle, temporaryDeleted, temporaryEditTitle, temporaryEmptyBody,
    temporaryIntro, temporaryItems, temporaryKindAvoid, temporaryKindLabel,
    temporaryKindMaxCount, temporaryKindOnly, temporaryKindWork,
    temporaryLeaveOfPeriod, temporaryNote, temporaryNurse, temporaryNurseHint,
    temporaryOffWardHint, temporaryOffWardTitle,
    temporaryOverridden, temporaryPending, temporaryPickDays, temporaryReject,
    temporaryRejectBody, temporaryRejectHint, temporaryRejectSend,
    temporaryRejectTitle, temporaryRejected, temporaryReqAvoid, temporaryReqOff,
    /**
     * temporaryTitle is the last constant and carries the highest ordinal. The trailing comma lets
     * a new key be appended after it without editing this line, and appending there keeps every
     * existing ordinal. Any property or function added to K must come after a semicolon that ends
     * the constant list.
     */
    temporaryReqWork, temporaryShift, temporaryShiftOther, temporaryTitle,
    // keys that the screens name
    actionCancel, actionSave, addOffWard, additionalResourceTitle, adminAccountsApply,
    adminAccountsFilter, adminAccountsFilterReset, adminAdd, adminEvidenceAdded,
    adminEvidenceEmptyBody, adminRowChange, adminRowChangeHint, adminRowClose, adminRowCloseHint,
    adminRowDetails, adminRowUnverify, adminRowUnverifyHint, adminRowWard, adminStatusActive,
    adminStatusClosed, allMarkedRead, allocationRevoke, allocationUnallocated, apiDownBody,
    approveEnableButton, approveEnablePeriodTitle, approveOverride, approvePeriodHelp,
    approvePeriodTitle, ariaPickDate, assignAndApprove, assignDept, assignRole, assignRoleBody,
    auditClash, auditFilterAction, auditLoadFailed, auditWardId, authorizationLoading,
    authorizationZeroTitle, calendarShiftAnnual, cardDefinitionHeadline, cardDescEn,
    cardDialogConfirm, cardNameAr, cardNameEn, chatEditHistory, chatEmpty, chatForwardDone,
    chatLeaveBody, chatLeaveConfirm, chatLeaveTitle, chatNoRevisions, chatPickReminder,
    chatReactorsTitle, chatReminder1d, chatReminder1h, chatReminderHint, chatReminderNeedsFuture,
    chatRevisionStamp, clockHere, commonHour, commonLoading, commonTryAgain, competencyExpiresOn,
    competencyPickDate, confirm, coverAccept, coverApplyNote, coverageAssign,
    coverageAssignThisPerson, coverageRiskReview, dashEmpty, declined, deputySearchClear,
    deputySearchHint, deputySearchHintFocused, deputySheetConfirm, deputySheetTitle, dialogOk,
    errActionOutbox, errActionRetry, errGenericBody, errGenericTitle, errOfflineBody,
    errOfflineTitle, errorCouldntReachMessages, executiveBudgetCap, executiveGrossTitle, fieldFrom,
    fieldTo, headCardsError, hidePassword, inboxEmptyBody, inboxEmptyTitle, inboxHeadTitle,
    leaveActingUpOnly, leaveAttaching, leaveAttachment, leaveCantReach, leaveFieldDates,
    leaveFieldHelp, leaveFieldLabel, leaveFieldPreviewAction, leaveImpactCount, leavePickType,
    leaveRemove, leaveRemoveLabel, leaveReturnedResubmitNote, leaveReviewing, leaveSendAction,
    leaveSendRequestFor, leaveSentMine, leaveSwapGive, leaveSwapNote, leaveSwapTake, loadRetry,
    loading, longDateHint, manageDetailsHr, manageDetailsHrWhy, manageHrAddress, manageHrHireDate,
    manageHrNhsNumber, managePct, manageSuspended, managerFilterDept, managerFilterSite,
    managerFilterTeam, managerSearch, memberOnTheTeam, messageAttachDocument, messageAttachFromFile,
    messageAttachFromPhoto, messageEdited, msgNewNote, msgNotePlaceholder, msgSendWithDocAction,
    navTeam, nextRoster, noSignal, noSignalBody, noWards, not404, not404B, notifClearAllToast,
    notifDismiss, offWardEntries, offWardHelp, onDutyEmpty, onDutyTruncated, opsBcAtHospital,
    opsBcAtoms, opsBcFreezeFacilityConfirm, opsBcFreezePlatformWarn, opsBcIncludeReserve,
    opsBcKindMaintenance, opsBcKindNews, opsBcKindRelease, opsBcKindSafety,
    opsBcOpenFacilityConfirm, opsBcOpenPlatformWarn, opsBcPeopleCount, opsBcWhoAll, opsBcWhoDept,
    opsRepEvidence, opsRepEvidenceEmpty, opsRepFiledBy, opsRepHeading, opsRepNoAccount,
    opsRepResponse, opsRepReview, opsRepSubjectRecord, opsRepSubjectRecordEmpty, otpCheckInbox,
    otpCodeLabel, otpContinue, otpDidntGet, otpRequestNew, otpRetryIntro, otpSentWrongEmail,
    oversightAvgOccupancy, oversightEmpty, oversightError, oversightLoading,
    oversightPendingApprovals, oversightRecommendations, payslip, payslipRecommendedBody,
    payslipRecommendedDismiss, payslipRecommendedTitle, payslipSubtitle, pilotBaselineClearDate,
    pilotBaselineNotePlaceholder, pilotBaselineSave, pilotBaselineSourceHint, pilotBaselineUpdate,
    pilotBaselineValuePlaceholder, policyEditorKicker, policyEditorSubCreate, policyEditorSubEdit,
    policyEditorTitleCreate, policyEditorTitleEdit, policyFormActiveFrom, policyFormActiveUntil,
    policyFormCancelBtn, policyFormConfirmBtn, policyFormErrorTitle, policyFormKind,
    policyFormKindAutoApprove, policyFormKindAutoApproveHint, policyFormKindCustom,
    policyFormKindCustomHint, policyFormKindEscalate, policyFormKindEscalateHint,
    policyFormKindNotify, policyFormKindNotifyHint, policyFormKindRequireComment,
    policyFormKindRequireCommentHint, policyFormTitle, policyFormTitleHint, policyToastCreated,
    policyToastUpdated, previewEditAction, previewReviewEmpty, previewSendCover, profileStaff,
    rangeLabel, rangePickerApply, reasonHint, registrationRejected, remove, reportSentToast,
    requestPlaceholderRange, requestPlaceholderShift, requestSelectType, resourceGuidHint, roleTeam,
    rosterCheckRecheck, rosterCheckSheetTitle, rosterCheckUnavailable, rosterConflictHeading,
    rosterGateOpen, rosterHubHolidays, rulesActiveWeeks, rulesAvgMax, rulesAvgMin, rulesNightMax,
    rulesNightMin, rulesRelievePass, rulesShiftMixTolerance, rulesStretchMax, rulesStretchRange,
    rulesWeekendMax, rulesWeekendMin, schedNextRosterOff, searching, select, settingsEndLabel,
    settingsStartLabel, shiftCoverage, shiftDetailCna, shiftDetailRn, shiftEmpty,
    shiftNewLeaveRequest, shiftNoPartner, shiftRequestSwap, shiftSwapStatus, showPassword,
    signInMfaCodeHint, signInNoTotpResend, signInUsePassword, somethingBroke, staffLeaveEmpty,
    staffingHeadcount, staffingInvalidHeadcount, staffingRule, staffingRuleFixed,
    staffingRuleTooLong, staffingSheetDone, staffingSheetTitle, stampSelectWardHelp,
    stampSelectWardTitle, statActiveAlerts, statBudgetUtilisation, statProductivity,
    statProductivityBody, statTotalNetRevenue, strAiImprove, strCompose, strImproveUsed,
    strRegenerate, strReplyGenerating, strReplyIntro, strReplyLang, strReplyNote, strReplyResend,
    strReplySending, strReplyShort, strReviews, strSendReply, strSendingReply, strUseTemplate,
    strWriteOwn, swapCrossRoleNotice, swapSameRoleNotice, swapTradingFor, syncLogout, teamSave,
    temporaryAddAction, temporaryConfirmAction, temporaryConfirmMessage, temporaryDone,
    temporaryHelp, temporaryRemoved, timeConflict, toastNotSent, todaysShift, todaysShiftSubtitle,
    tryAgain, unitCoverAction, unitCoverHeading, wardRequests, workcardDefine, workcardEnterCode,
    workcardSubtitle, workcardTitle,
}
