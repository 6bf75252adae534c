/*
 * Watches broadcast events and, when ads are stored, starts a refresh in each ad's own scope if
 * its player is a DeferredAdPlayer. A refresh waits the delay from the player's current campaign
 * metadata, then requests new ad data with the refresh token, caches the new assets and asks the
 * player to swap them into its stored response. Every path that completes a refresh records an
 * AdRefreshState on the ad through report, which also sends a diagnostic event.
 */
package com.unity3d.ads.core.domain

import com.google.protobuf.ByteString
import com.unity3d.ads.adplayer.AdPlayer
import com.unity3d.ads.adplayer.DeferredAdPlayer
import com.unity3d.ads.core.data.model.AdObject
import com.unity3d.ads.core.data.model.AdRefreshState
import com.unity3d.ads.core.data.repository.AdRepository
import gatewayprotocol.v1.ErrorOuterClass
import gatewayprotocol.v1.copy
import java.util.Collections
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

/**
 * Refreshes the ad data of deferred ad players when a broadcast event requests it.
 */
internal class AdRefresh(
    private val scope: CoroutineScope,
    private val adRepository: AdRepository,
    private val cacheAssets: CacheAssets,
    private val refresh: Refresh,
    private val sendDiagnosticEvent: SendDiagnosticEvent,
    private val broadcastEvents: Flow<String> = AdPlayer.broadcastEventChannel,
) {
    /**
     * Opportunity ids with a refresh in flight; it is concurrent because the collector adds
     * entries while completion handlers in ad scopes remove them.
     */
    private val refreshing = Collections.newSetFromMap(ConcurrentHashMap<ByteString, Boolean>())
    private val isRunning = AtomicBoolean(false)

    fun startRequestObserver() {
        // only one observer runs at a time; it can be started again once it completes
        if (!isRunning.compareAndSet(false, true)) return
        // Every broadcast string triggers a pass; its content is never read.
        broadcastEvents
            .filter { adRepository.getAllAds().isNotEmpty() }
            .onEach {
                for (ad in adRepository.getAllAds().values) {
                    // add returns false for an id already present, so a broadcast during an
                    // ongoing refresh starts no second refresh for that opportunity.
                    if (ad.adPlayer is DeferredAdPlayer && refreshing.add(ad.opportunityId)) {
                        ad.adScope.launch {
                            refreshAd(ad)
                        }.invokeOnCompletion {
                            // Runs on normal completion, failure or cancellation alike, so the id
                            // is always freed for later broadcasts.
                            refreshing.remove(ad.opportunityId)
                        }
                    }
                }
            }
            .launchIn(scope)
            .invokeOnCompletion {
                // Clears the flag once the collector ends, for example when scope is cancelled, so
                // the observer can be started again.
                isRunning.set(false)
            }
    }

    internal suspend fun refreshAd(ad: AdObject) {
        val player = ad.adPlayer as? DeferredAdPlayer ?: return

        val response = player.currentAd
        // A missing metadata block yields 0, which the next check treats as refresh turned off; a
        // value of 30000 waits 30 seconds.
        val delayMs = response?.campaignMetadata?.adDataRefreshDelayMs ?: 0

        if (response == null || response.adDataRefreshToken.isEmpty() || delayMs <= 0) return
        delay(delayMs.toDuration(DurationUnit.MILLISECONDS))

        // if the player committed to showing the ad while waiting, mark it as reuse
        // and skip the refresh
        if (player.isCommittedToShow) {
            report(ad, AdRefreshState.REUSE_DURING_RELOAD)
        } else {
            // Keeps any outcome already recorded; report replaces this value once the refresh
            // finishes.
            if (ad.adRefreshState == null) {
                ad.adRefreshState = AdRefreshState.REUSE_DURING_RELOAD
            }

            try {
                applyRefresh(ad, player, response.adDataRefreshToken)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine stops normally and is not recorded as
                // a refresh error.
                throw e
            } catch (_: Throwable) {
                report(ad, AdRefreshState.REUSE_ERROR)
            }
        }
    }

    private suspend fun applyRefresh(ad: AdObject, player: DeferredAdPlayer, token: ByteString) {
        val response = refresh(ad.opportunityId, token)

        // Null means every check passed and the player's answer decides the outcome.
        val outcome: AdRefreshState? =
            if (response.hasError()) {
                when (response.error.errorCode) {
                    ErrorOuterClass.PublicErrorCode.PUBLIC_ERROR_CODE_LOAD_NO_FILL -> AdRefreshState.REUSE_NO_FILL
                    else -> AdRefreshState.REUSE_ERROR
                }
            } else if (response.adData.isEmpty() ||
                !response.hasCampaignMetadata() ||
                response.campaignMetadata.assetsToCacheList.isEmpty()
            ) {
                // valid, but no usable fill
                AdRefreshState.REUSE_NO_FILL
            } else if (!cacheAssets(ad, response.campaignMetadata.assetsToCacheList)) {
                // the new assets could not be cached
                AdRefreshState.REUSE_ERROR
            } else {
                // pre cache succeeded, we're ready to try loading the player
                null
            }

        report(
            ad,
            outcome ?: if (player.tryRefresh { stored ->
                stored.copy {
                    adData = response.adData
                    adDataRefreshToken = response.adDataRefreshToken
                    trackingToken = response.trackingToken
                    campaignMetadata = response.campaignMetadata
                }
            }) {
                AdRefreshState.REUSE_RELOADED
            } else {
                // the player did not accept the refreshed ad, so it stays a reuse
                AdRefreshState.REUSE_DURING_RELOAD
            },
        )
    }

    private fun report(
        ad: AdObject,
        outcome: AdRefreshState,
    ) {
        // Overwrites any earlier state, so the last reported outcome wins.
        ad.adRefreshState = outcome

        sendDiagnosticEvent(
            "native_ad_refresh_outcome",
            tags = mapOf("reason" to outcome.name),
            adObject = ad,
        )
    }
}
