package com.drademex.app.fayalink

/**
 * Keeps one book's categories in step with FayaLink.
 *
 * Identity is never guessed from text. It is carried as the server's id, stored against the local category in
 * its link, never against a name.
 *
 * Renaming is safe because of that: the id does not move when the name changes.
 */
internal class CategorySync(private val store: FayaLinkStore) {

    /**
     * Brings the phone's categories in line with the server's list for one book.
     */
    fun pull(spaceId: Long, categories: List<CategoryJson>) {
        // Our phone categories by the server id they already hold, read once.
        val byServer = store.categoryLinks(spaceId)
            .mapNotNull { it.serverId?.let { id -> id to it } }
            .toMap()

        val (known, fresh) = categories.partition { it.id in byServer }

        // Categories we already follow: take over a name changed on the server.
        for (category in known) {
            val link = byServer.getValue(category.id)
            // The name is compared with the last server name, not the local one, so a local-only
            // rename is not undone here.
            if (category.name == link.serverName) continue

            // With the local category gone, the link keeps its old server name and nothing is
            // renamed.
            val local = store.phoneCategory(link.categoryId) ?: continue
            // The local name follows only if it has not been changed here since the last server name.
            if (local.name == link.serverName) store.renameCategory(local.id, category.name)
            // The server name is stored even when the local edit is kept, so later pulls compare
            // against it, and the next push sends the local name as a rename because the two
            // differ.
            store.setServerName(spaceId, local.id, category.name)
        }

        // A category we have not seen: reuse one of ours of the same name and direction when it exists, so the
        // same word does not become two categories.
        for (category in fresh) {
            val local = store.findCategory(category.name, category.direction)
            val localId = local?.id ?: store.insertCategory(category.name, category.direction)
            store.linkCategory(spaceId, localId, category.id, category.name)
        }

        // A linked category the server no longer sends is unlinked here too.
        val kept = categories.mapTo(HashSet()) { it.id }
        // An empty server list unlinks every linked category of this book.
        for (gone in byServer.keys - kept) store.unlinkServerCategory(spaceId, gone)
    }

    /**
     * Applies the categorisations the web made to this book's records.
     */
    fun applyChanges(spaceId: Long, changes: List<CategorisedJson>) {
        // Nothing to apply, so the links are not read.
        if (changes.isEmpty()) return

        val byServer = store.categoryLinks(spaceId)
            .mapNotNull { it.serverId?.let { id -> id to it.categoryId } }
            .toMap()

        for (change in changes) {
            // A change pointing at a category we do not follow is skipped rather than filed under the wrong one.
            val serverCategory = change.categoryId
            // A null category means the web cleared it and is applied as null; only a non-null id
            // with no link here is skipped.
            val local = if (serverCategory != null) byServer[serverCategory] ?: continue else null
            store.applyWebChoice(spaceId, change.clientId, local, change.categorisedAt)
        }
    }

    /**
     * Sends this book's categories to FayaLink, creating and renaming as the phone's list says it should be.
     * Returns the failure that stopped it, or null otherwise - including when there was nothing to do and when
     * the link is offline.
     */
    fun push(spaceId: Long, api: FayaLinkApi, key: String): FayaLinkApi.Outcome.Failed? {
        val linked = store.categoryLinks(spaceId).associateBy { it.categoryId }

        // Archived categories are neither created nor renamed on the server.
        for (category in store.phoneCategories().filterNot { it.archived }) {
            val link = linked[category.id]

            // A name the server answered 422 will answer 422 again; it is left alone until someone renames it.
            if (link?.refusedName == category.name) continue

            val outcome = when (val serverId = link?.serverId) {
                null -> api.createCategory(key, category.name, category.direction)
                else -> {
                    if (link.serverName == category.name) continue // in step; nothing to send

                    api.renameCategory(key, serverId, category.name)
                }
            }

            when (outcome) {
                is FayaLinkApi.Outcome.Ok -> {
                    // The server's returned id and name are stored, and the next push compares the
                    // phone's name against that name.
                    store.linkCategory(spaceId, category.id, outcome.value.id, outcome.value.name)
                }

                is FayaLinkApi.Outcome.Failed -> {
                    // Rejected says something about this category. Remembered so it is not offered again every
                    // time, and the rest are still worth trying.
                    if (outcome.status == 422) store.refuseCategory(spaceId, category.id, category.name)
                    else return outcome
                }

                // The link is gone; nothing after this can succeed either.
                FayaLinkApi.Outcome.Offline -> return null
            }
        }

        return null
    }
}
