/*
 * Fills a lazy list with an overview item, then one card per provider, then an add item. Providers
 * come from a shared State snapshot. Each card reads its connection alert and checking flag from
 * the view model. Each card also gets click, edit, delete and retest actions, built on the shared
 * editing and deleting states.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

internal class ProviderListContent(
    private val viewModel: AkiViewModel,
    private val providers: State<List<ProviderEntity>>,
    private val onProviderClick: (ProviderEntity) -> Unit,
    private val editingProvider: MutableState<ProviderEntity?>,
    private val deletingProvider: MutableState<ProviderEntity?>,
    private val openAdd: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        scope.item {
            ProvidersOverviewItem(viewModel = viewModel, providers = providers).invoke(this)
        }
        // The list is read once, so the count, key and content lambdas all index the same
        // snapshot.
        val list = providers.value
        scope.items(
            count = list.size,
            key = { index -> providerKey(list[index]) },
            contentType = { index -> providerContentType(list[index]) },
            itemContent = { index -> ProviderItem(list, viewModel, onProviderClick, editingProvider, deletingProvider, index) })
        scope.item {
            AddProviderItem(openAdd).invoke(this)
        }
    }

    /**
     * The row key is a ProviderIdKey built from the entity.
     */
    private fun providerKey(item: ProviderEntity): Any {
        return ProviderIdKey(item)
    }

    /**
     * Returning null gives every row the same content type.
     */
    private fun providerContentType(item: ProviderEntity): Any? {
        return null
    }

    @Composable
    private fun ProviderItem(
        list: List<ProviderEntity>,
        vm: AkiViewModel,
        onClick: (ProviderEntity) -> Unit,
        editing: MutableState<ProviderEntity?>,
        deleting: MutableState<ProviderEntity?>,
        index: Int
    ) {
        val provider = list[index]
        // Takes the first alert whose providerID matches this provider's id, or null when none
        // matches.
        val alert = vm.connectionAlerts.firstOrNull { alert -> alert.providerID == provider.id }
        // Click and delete actions are remembered per provider, while edit and retest are rebuilt
        // on each recomposition.
        val click = remember(onClick, provider) { OpenProviderAction(onClick, provider) }
        val edit = EditProviderAction(vm, provider, editing)
        val delete = remember(provider) { DeleteProviderAction(provider, deleting) }
        val retest = CheckProviderConnectionAction(vm, provider)
        SourceCard(
            provider = provider,
            status = alert,
            onClick = click,
            onEdit = edit,
            onDelete = delete,
            onRefresh = retest,
            isChecking = vm.isCheckingConnections
        )
    }
}
