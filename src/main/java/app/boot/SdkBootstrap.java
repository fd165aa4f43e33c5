/*
 * Declares the startup contract: picking the first consent view, reading the consent variant,
 * booting with consent input, and loading consents from a payload.
 */
package app.boot;

import kotlin.Unit;

import kotlin.coroutines.Continuation;

import config.ConsentVariant;
import app.consent.InitialView;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SdkBootstrap {
    @NotNull
    InitialView resolveInitialView();

    @Nullable
    ConsentVariant getVariant();

    /**
     * Follows Kotlin's coroutine convention: the result goes to the continuation, and the returned
     * Object may be the suspension marker.
     */
    @Nullable
    Object boot(boolean requiresConsent, @NotNull String consentPayload, @NotNull Continuation<? super Unit> continuation);

    void loadConsents(boolean requiresConsent, @NotNull String payload);
}
