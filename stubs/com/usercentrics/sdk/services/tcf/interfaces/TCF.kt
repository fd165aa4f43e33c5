// Stand-in for the consent SDK's TCF settings types (the stand-in has no TCF settings).
package com.usercentrics.sdk.services.tcf.interfaces

class TCFSpecialFeature

class TCFSpecialPurpose

class TCFStack
