package belvavo

/**
 * The rewarded video units of multi mediation.
 */
class BelvaVoRewardedController : BelvaVoAdTypeController(3)
