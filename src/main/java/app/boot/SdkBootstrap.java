package app.boot;

import Sd.J_2;

import Yd.f_2;

import app.consent.ConsentVariant;
import app.consent.InitialView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SdkBootstrap {
    @NotNull
    InitialView resolveInitialView();

    @Nullable
    ConsentVariant getVariant();

    @Nullable
    Object boot(boolean requiresConsent, @NotNull String consentPayload, @NotNull f_2<? super J_2> continuation);

    void loadConsents(boolean requiresConsent, @NotNull String payload);
}
