package com.drademex.app.fayalink

import com.drademex.app.fayalink.FayaLinkApi.Outcome
import kotlinx.serialization.builtins.ListSerializer

/**
 * Checks in with every Space the phone is linked to.
 *
 * The first page refreshes the Space's details, categories and linked accounts. Every
 * page applies categorised changes and moves the cursor forward. After the last page,
 * local categories are pushed when the Space shares them. A 401 marks the Space removed.
 */
class CheckIn(
    private val store: FayaLinkStore,
    private val cipher: KeyCipher,
    private val apiFor: (baseUrl: String) -> FayaLinkApi,
) {
    private val sync = CategorySync(store)

    fun run() {
        for (space in linkedSpaces(store)) {
            val key = deviceKey(store, cipher, space) ?: continue
            check(space, apiFor(space.baseUrl), key)
        }
    }

    internal fun check(space: FayaLinkStore.Space, api: FayaLinkApi, key: String) {
        // Serialises check-ins that share this store, so two runs can't interleave cursor updates
        // or account changes for a Space.
        synchronized(store.checkIns) { checkNow(space, api, key) }
    }

    private fun checkNow(space: FayaLinkStore.Space, api: FayaLinkApi, key: String) {
        // Read before updateFromCheckIn so it holds the accounts linked before this check-in.
        val previous = store.links(space.id).map { it.id }.toSet()
        // Read from the store under the lock, so a run that waited picks up the cursor the
        // previous run saved.
        var since = store.space(space.id)?.categorisedSince

        repeat(MAX_PAGES) { page ->
            val reached = api.device(key, since)
            when (reached) {
                is Outcome.Ok -> {
                    val device = reached.value

                    // The details, categories and accounts are refreshed once per check-in, not on
                    // every page.
                    if (page == 0) {
                        store.updateFromCheckIn(
                            id = space.id,
                            name = device.space.name,
                            url = device.space.url,
                            accountSalt = device.space.accountSalt,
                            categories = Rows.json.encodeToString(
                                ListSerializer(CategoryJson.serializer()),
                                device.categories,
                            ),
                            activeLinkedAccountIds = device.linkedAccounts.map { it.id }.toSet(),
                            knownLinkIds = previous,
                        )
                        sync.pull(space.id, device.categories)
                    }

                    sync.applyChanges(space.id, device.categorised)
                    // A page without categorisedUntil keeps the old cursor. Saving after every
                    // page lets a later failure resume from the last applied page.
                    since = device.categorisedUntil ?: since
                    store.setCategorisedSince(space.id, since)

                    if (!device.categorisedMore) {
                        if (store.space(space.id)?.shareCategories == true) {
                            // Only a 401 from the push marks the Space removed; other push
                            // failures leave it linked.
                            sync.push(space.id, api, key)?.let { failed ->
                                if (failed.status == 401) {
                                    store.markRemoved(space.id, removalReason(failed.error))
                                }
                            }
                        }
                        return
                    }
                }

                is Outcome.Failed ->
                    if (reached.status == 401) {
                        store.markRemoved(space.id, removalReason(reached.error))
                        return
                    } else {
                        return // other statuses: retried on a later run with the cursor kept
                    }
                Outcome.Offline -> return
            }
        }
    }

    private companion object {
        /** Pages fetched per check-in; the rest are fetched on later runs. */
        const val MAX_PAGES = 10
    }
}
