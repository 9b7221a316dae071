/*
 * Keeps a list of attached tabs, capped at MAX_TABS, plus one optional selected tab, and calls the
 * listener after each state change: with the added tab from addAttachedTab, otherwise with null.
 * When a tab is removed from the attached list, its ID goes into trackedIds, and workspace-driven
 * selection then ignores that tab until something clears the mark, such as an explicit user
 * selection or re-adding the tab. The display list puts the selection first and then the attached
 * tabs, collapsing shared IDs. refreshTabs looks for tabs whose IDs have vanished from TabRegistry
 * and rebinds each to an open tab with the same position, connection, folder and path. It retries
 * on the host's display timer and prunes whatever stays unresolved.
 */
package t3.dataman.gui.chatGPT.attachments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.mcp.tabs.OpenTab;
import t3.mcp.tabs.TabRegistry;
import t3.utils.widgets.WidgetUtils;

public class AttachedTabSelection {
   /**
    * Enforced by canAddTab and by normalizeTabs, which truncates replacement lists to this many;
    * the selection is not counted, so the display list can hold one more.
    */
   public static final int MAX_TABS = 10;
   /**
    * Counting the first call, a refresh makes up to 20 rebind attempts with 19 gaps of 250 ms
    * between them, about 4.75 s of retries before pruning.
    */
   private static final int MAX_REBIND_RETRIES = 20;
   private static final int RETRY_DELAY_MS = 250;
   /**
    * Insertion order matters: display order and the equality checks in replaceTabs and
    * replaceTabsAndSelect depend on it; the add and replace paths skip entries already present by
    * equals.
    */
   private final List<TabModel> attachedTabs = new ArrayList<>();
   /**
    * IDs of tabs the user detached; such a tab is not picked up again as the selection unless the
    * selection is explicit; emptied by clearAttached and by both replace methods when they change
    * anything.
    */
   private final Set<UUID> trackedIds = new HashSet<>();
   /**
    * Independent of attachedTabs; it may share an ID with an attached entry, which getDisplayList
    * then shows only once.
    */
   private TabModel selectedTab;
   private final HostControl host;
   /**
    * Raw Consumer: it receives the newly added tab from addAttachedTab and null from every other
    * notification.
    */
   private final Consumer listener;

   public AttachedTabSelection(HostControl host, Consumer listener) {
      this.host = host;
      this.listener = listener;
   }

   @Deprecated
   public List getAttachedTabs() {
      return copyAttachedTabs();
   }

   /**
    * Read-only view over a list built fresh on each call, with the selection first; see
    * getDisplayList.
    */
   public List<TabModel> getDisplayTabs() {
      return Collections.unmodifiableList(getDisplayList());
   }

   /**
    * Snapshot of the attached list alone; the selection is not in it and later changes don't show
    * through.
    */
   public List<TabModel> copyAttachedTabs() {
      return Collections.unmodifiableList(new ArrayList<>(attachedTabs));
   }

   public Optional<TabModel> getSelectedTab() {
      return Optional.ofNullable(selectedTab);
   }

   /**
    * Counts attached tabs only; the selected tab never counts toward the limit.
    */
   public boolean isAtTabLimit() {
      return getAttachedCount() >= MAX_TABS;
   }

   @Deprecated
   public boolean isEmpty() {
      return isAttachedEmpty();
   }

   public boolean isAttachedEmpty() {
      return getAttachedCount() == 0;
   }

   /**
    * Unlike isAttachedEmpty, this is false while only a selection exists.
    */
   public boolean isDisplayEmpty() {
      return getDisplayCount() == 0;
   }

   @Deprecated
   public int size() {
      return getAttachedCount();
   }

   public int getAttachedCount() {
      return attachedTabs.size();
   }

   public int getDisplayCount() {
      return getDisplayList().size();
   }

   @Deprecated
   public boolean containsTabLegacy(TabModel targetTab) {
      return containsTab(targetTab);
   }

   /**
    * Matches by equals only, whereas containsTab also checks the selection and matches by ID.
    */
   public boolean containsAttachedTab(TabModel targetTab) {
      return targetTab != null && attachedTabs.contains(targetTab);
   }

   /**
    * True if the selection or any attached entry is the same tab by ID or equals, so a tab held
    * only as the selection reports true here but false from containsAttachedTab.
    */
   public boolean containsTab(TabModel targetTab) {
      if (targetTab == null) {
         return false;
      } else if (isSameTab(selectedTab, targetTab)) {
         return true;
      } else {
         for (TabModel tab : attachedTabs) {
            if (isSameTab(tab, targetTab)) {
               return true;
            }
         }

         return false;
      }
   }

   private boolean isSameTab(TabModel tab, TabModel targetTab) {
      if (tab == null) {
         return false;
      } else {
         // Matching IDs are enough even when other fields differ, and two models with null IDs
         // also count as the same.
         return Objects.equals(tab.getId(), targetTab.getId()) || Objects.equals(tab, targetTab);
      }
   }

   @Deprecated
   public boolean addTabLegacy(TabModel tab) {
      return addAttachedTab(tab);
   }

   public boolean addAttachedTab(TabModel tab) {
      if (!canAddTab(tab)) {
         return false;
      } else {
         attachedTabs.add(tab);
         // Re-adding a detached tab drops its tracked mark, so workspace selection can pick it
         // again.
         untrackTab(tab);
         listener.accept(tab);
         return true;
      }
   }

   /**
    * Rejects null, a tab equal to one already attached, and any add once MAX_TABS tabs are
    * attached.
    */
   private boolean canAddTab(TabModel tab) {
      if (null == tab) {
         return false;
      } else if (attachedTabs.contains(tab)) {
         return false;
      } else {
         return getAttachedCount() < MAX_TABS;
      }
   }

   @Deprecated
   public boolean removeTabLegacy(TabModel tab) {
      return removeAttachedTab(tab);
   }

   public boolean removeAttachedTab(TabModel tab) {
      if (null == tab) {
         return false;
      } else {
         boolean removed = attachedTabs.remove(tab);
         if (removed) {
            // Marks the ID as detached, so setSelectionWithReason with WORKSPACE_TRACKING will not
            // reselect this tab.
            trackTab(tab);
            listener.accept(null);
         }

         return removed;
      }
   }

   @Deprecated
   public void clearLegacy() {
      clearAttached();
   }

   public void clearAttached() {
      // Tracked IDs are reset even when nothing is attached, but the listener fires only when tabs
      // were actually removed.
      if (getAttachedCount() == 0) {
         trackedIds.clear();
      } else {
         attachedTabs.clear();
         trackedIds.clear();
         listener.accept(null);
      }
   }

   @Deprecated
   public boolean replaceTabsLegacy(List tabs) {
      return replaceTabs(tabs);
   }

   public boolean replaceTabs(List tabs) {
      List<TabModel> nextTabs = normalizeTabs(tabs);
      List currentTabs = copyAttachedTabs();
      // The lists are compared in order after normalization, so the same tabs in another order
      // count as a change; an unchanged list returns false without notifying or clearing tracked
      // IDs.
      if (currentTabs.equals(nextTabs)) {
         return false;
      } else {
         attachedTabs.clear();
         trackedIds.clear();

         for (TabModel tab : nextTabs) {
            if (attachedTabs.contains(tab)) {
               continue;
            }

            attachedTabs.add(tab);
         }

         listener.accept(null);
         return true;
      }
   }

   /**
    * Like replaceTabs but also sets the selection. A selection that is not TAB-kind becomes null
    * and so clears it, and any change wipes every tracked mark, making previously detached tabs
    * selectable by workspace tracking again.
    */
   public boolean replaceTabsAndSelect(List tabs, TabModel selection) {
      List<TabModel> nextTabs = normalizeTabs(tabs);
      TabModel nextSelection = tabOrNull(selection);
      boolean attachedChanged = !attachedTabs.equals(nextTabs);
      boolean selectionChanged = !Objects.equals(selectedTab, nextSelection);
      if (!attachedChanged && !selectionChanged) {
         return false;
      } else {
         attachedTabs.clear();
         trackedIds.clear();
         selectedTab = nextSelection;

         for (TabModel tab : nextTabs) {
            if (attachedTabs.contains(tab)) {
               continue;
            }

            attachedTabs.add(tab);
         }

         listener.accept(null);
         return true;
      }
   }

   /**
    * Only TAB-kind models may become the selection; other kinds map to null.
    */
   private TabModel tabOrNull(TabModel tab) {
      if (tab == null) {
         return null;
      } else {
         return tab.getKind() != TabKind.TAB ? null : tab;
      }
   }

   /**
    * Drops nulls and repeats (by equals and hashCode), keeps first-seen order and stops at
    * MAX_TABS. Example: [A, null, A, B] gives [A, B], and twelve distinct tabs give the first ten.
    * Null or empty input gives an immutable empty list.
    */
   private static List<TabModel> normalizeTabs(List<TabModel> tabs) {
      if (null != tabs && !tabs.isEmpty()) {
         List<TabModel> normalized = new ArrayList<>();
         Set<TabModel> seen = new LinkedHashSet<>();

         for (TabModel tab : tabs) {
            if (null == tab) {
               continue;
            }

            if (seen.contains(tab)) {
               continue;
            }

            if (normalized.size() >= MAX_TABS) {
               break;
            }

            seen.add(tab);
            normalized.add(tab);
         }

         return normalized;
      } else {
         return List.of();
      }
   }

   @Deprecated
   public List getFilteredDisplayTabsLegacy() {
      return getFilteredDisplayTabs();
   }

   /**
    * Attached tabs only, keeping those whose isSelectable is true.
    */
   public List getFilteredAttachedTabs() {
      return copyAttachedTabs().stream().filter(TabModel::isSelectable).toList();
   }

   /**
    * Same filter over the display list, so the selection is included when it is selectable.
    */
   public List getFilteredDisplayTabs() {
      return getDisplayTabs().stream().filter(TabModel::isSelectable).toList();
   }

   /**
    * Null when nothing is selected; otherwise a new OpenTab built from the model's fields.
    */
   public OpenTab toOpenTabSelection() {
      return getSelectedTab().map(AttachedTabSelection::toOpenTab).orElse(null);
   }

   public void updateSelection(OpenTab selection) {
      setSelection(selection);
   }

   /**
    * Defaults to WORKSPACE_TRACKING, so a tab the user detached is not reselected through this
    * path.
    */
   public boolean setSelection(OpenTab selection) {
      return setSelectionWithReason(selection, SelectionReason.WORKSPACE_TRACKING);
   }

   /**
    * Null clears the selection. A candidate whose ID equals the current selection's ID is ignored
    * even if other fields changed; updateTab covers that case. A tracked candidate is accepted
    * only for EXPLICIT_USER_SELECTION, which also removes its tracked mark.
    */
   public boolean setSelectionWithReason(OpenTab selection, SelectionReason reason) {
      if (null == selection) {
         return clearSelectedTab();
      } else {
         TabModel candidate = TabModel.fromOpenTab(selection);
         if (isSelectedTab(candidate)) {
            return false;
         }

         if (isTrackedTab(candidate)) {
            if (!isExplicitSelection(candidate, reason)) {
               return false;
            }

            untrackTab(candidate);
         }

         selectedTab = candidate;
         listener.accept(null);
         return true;
      }
   }

   private boolean isExplicitSelection(TabModel candidate, SelectionReason reason) {
      if (!isTrackedTab(candidate)) {
         return false;
      } else {
         // A null reason is treated as WORKSPACE_TRACKING, which never overrides a tracked mark.
         SelectionReason effectiveReason = reason != null ? reason : SelectionReason.WORKSPACE_TRACKING;
         return switch (effectiveReason) {
            case EXPLICIT_USER_SELECTION -> true;
            case WORKSPACE_TRACKING -> false;
            default -> throw new IncompatibleClassChangeError();
         };
      }
   }

   /**
    * Only TAB-kind models with a non-null ID can be tracked.
    */
   private boolean isTrackedTab(TabModel candidate) {
      return hasTabId(candidate) && trackedIds.contains(candidate.getId());
   }

   public boolean clearSelectedTab() {
      if (null == selectedTab) {
         return false;
      } else {
         selectedTab = null;
         listener.accept(null);
         return true;
      }
   }

   public boolean isSelectableTab(TabModel tab) {
      return tab != null && tab.isSelectable();
   }

   public boolean hasNonBlankPath(OpenTab selection) {
      return selection != null && StringUtils.isNotBlank(selection.getPath());
   }

   /**
    * Drops the selection and every attached tab bound to the connection, comparing connectionId
    * strings to the UUID's toString form; a single notification covers both changes.
    */
   public boolean removeConnection(UUID connectionId) {
      if (null == connectionId) {
         return false;
      } else {
         String targetConnectionId = connectionId.toString();
         // Kept in its own variable before removeIf, so both removals always run; folding the two
         // into one || expression would skip the second whenever the first succeeded.
         boolean clearedSelection = clearSelectedConnection(targetConnectionId);
         boolean removed = attachedTabs.removeIf(tab -> StringUtils.equals(tab.connectionId(), targetConnectionId));
         if (removed || clearedSelection) {
            listener.accept(null);
         }

         return removed || clearedSelection;
      }
   }

   private boolean clearSelectedConnection(String targetConnectionId) {
      if (null == selectedTab) {
         return false;
      } else if (StringUtils.equals(selectedTab.connectionId(), targetConnectionId)) {
         selectedTab = null;
         return true;
      } else {
         return false;
      }
   }

   /**
    * Does nothing once the host or its parent is disposed. Otherwise it drops the tracked mark,
    * clears a selection with that ID whatever its kind, and removes only TAB-kind attached entries
    * with that ID.
    */
   public void removeTabByUuid(UUID tabId) {
      if (!isHostDisposed()) {
         boolean clearedSelection = clearTrackedTab(tabId);
         if (attachedTabs.removeIf(tab -> matchesUuid(tab, tabId)) || clearedSelection) {
            listener.accept(null);
         }
      }
   }

   /**
    * Puts a model built from replacement in place of the selection and of every TAB-kind attached
    * entry with the same ID, skipping entries already equivalent field by field, and notifies
    * once. Null input or a null tab ID returns false.
    */
   public boolean updateTab(OpenTab replacement) {
      if (replacement != null && replacement.getTabId() != null) {
         UUID tabId = replacement.getTabId();
         TabModel replacementModel = TabModel.fromOpenTab(replacement);
         boolean selectionUpdated = replaceSelectedTab(tabId, replacementModel);
         boolean attachedUpdated = replaceAttachedTab(tabId, replacementModel);
         if (selectionUpdated || attachedUpdated) {
            listener.accept(null);
            return true;
         } else {
            return false;
         }
      }
      return false;
   }

   private boolean replaceSelectedTab(UUID tabId, TabModel replacementModel) {
      if (!matchesUuid(selectedTab, tabId)) {
         return false;
      } else if (isEquivalentTab(selectedTab, replacementModel)) {
         return false;
      } else {
         selectedTab = replacementModel;
         return true;
      }
   }

   /**
    * Every index holding the ID is replaced, so entries that share an ID all get the new model.
    */
   private boolean replaceAttachedTab(UUID tabId, TabModel replacementModel) {
      boolean changed = false;

      for (int i = 0; i < attachedTabs.size(); i++) {
         TabModel current = attachedTabs.get(i);
         if (matchesUuid(current, tabId) && !isEquivalentTab(current, replacementModel)) {
            attachedTabs.set(i, replacementModel);
            changed = true;
         }
      }

      return changed;
   }

   /**
    * The tracked mark is dropped even when no selection matches.
    */
   private boolean clearTrackedTab(UUID tabId) {
      trackedIds.remove(tabId);
      if (null == selectedTab) {
         return false;
      } else if (!Objects.equals(selectedTab.getId(), tabId)) {
         return false;
      } else {
         selectedTab = null;
         return true;
      }
   }

   /**
    * The kind must be TAB; a null tabId matches a TAB model with a null ID.
    */
   private static boolean matchesUuid(TabModel tab, UUID tabId) {
      return tab != null && tab.getKind() == TabKind.TAB && Objects.equals(tab.getId(), tabId);
   }

   /**
    * Field-by-field check used by updateTab instead of equals: kind, ID, connection, group, index,
    * folder, path, position and display name. Two nulls pass the reference check; a single null
    * does not.
    */
   private static boolean isEquivalentTab(TabModel tab, TabModel other) {
      if (tab == other) {
         return true;
      } else if (tab != null && other != null) {
         return hasSameIdentity(tab, other) && hasSameConnection(tab, other) && hasSameLocation(tab, other) && hasSameDisplayName(tab, other);
      } else {
         return false;
      }
   }

   private static boolean hasSameIdentity(TabModel tab, TabModel other) {
      return tab.getKind() == other.getKind() && Objects.equals(tab.getId(), other.getId());
   }

   private static boolean hasSameConnection(TabModel tab, TabModel other) {
      return Objects.equals(tab.connectionId(), other.connectionId())
         && Objects.equals(tab.getGroup(), other.getGroup())
         && tab.getIndex() == other.getIndex();
   }

   private static boolean hasSameLocation(TabModel tab, TabModel other) {
      return Objects.equals(tab.getFolder(), other.getFolder())
         && Objects.equals(tab.getPath(), other.getPath())
         && tab.getPosition() == other.getPosition();
   }

   private static boolean hasSameDisplayName(TabModel tab, TabModel other) {
      return Objects.equals(tab.displayName(), other.displayName());
   }

   private static boolean hasTabId(TabModel tab) {
      return tab != null && tab.getKind() == TabKind.TAB && tab.getId() != null;
   }

   private void untrackTab(TabModel tab) {
      if (!hasTabId(tab)) {
         return;
      }

      trackedIds.remove(tab.getId());
   }

   private void trackTab(TabModel tab) {
      if (!hasTabId(tab)) {
         return;
      }

      trackedIds.add(tab.getId());
   }

   /**
    * A null or disposed host, or a null or disposed host parent, makes removeTabByUuid a no-op.
    */
   private boolean isHostDisposed() {
      return WidgetUtils.isNullOrDisposed(host) || WidgetUtils.isNullOrDisposed(host.getParent());
   }

   /**
    * Its activity check always passes, so only a disposed host or display stops the retries.
    */
   public void forceRefresh() {
    refreshTabs(() -> true);
   }

   /**
    * Skips all work when neither the selection nor any attached entry is TAB-kind, since only
    * those are ever rebound. stillActive is checked again before each attempt, so the caller can
    * cancel pending retries.
    */
   public void refreshTabs(BooleanSupplier stillActive) {
      if (!hasTabEntries()) {
         return;
      }

      refreshWithRetries(MAX_REBIND_RETRIES, stillActive);
   }

   private boolean hasTabEntries() {
      if (selectedTab != null && selectedTab.getKind() == TabKind.TAB) {
         return true;
      }

      return attachedTabs.stream().anyMatch(tab -> tab.getKind() == TabKind.TAB);
   }

   /**
    * One rebind attempt; each retry re-enters here from the display timer with one fewer attempt
    * remaining.
    */
   private void refreshWithRetries(int retriesRemaining, BooleanSupplier stillActive) {
      if (WidgetUtils.isNullOrDisposed(host)) {
         return;
      }

      if (stillActive != null && !stillActive.getAsBoolean()) {
         return;
      }

      RebindResult result = computeRebind();
      if (applyRebind(result, retriesRemaining, stillActive)) {
         listener.accept(null);
      }
   }

   /**
    * Returns whether to notify; changes made in this attempt notify right away even if a retry is
    * scheduled. Example: with 20 remaining a miss schedules a call with 19, and a miss with 1
    * remaining prunes the unresolved tabs.
    */
   private boolean applyRebind(RebindResult result, int retriesRemaining, BooleanSupplier stillActive) {
      if (!result.isRetry()) {
         return result.isChanged();
      }

      if (retriesRemaining > 1) {
         scheduleRetry(retriesRemaining, stillActive);
         return result.isChanged();
      }

      return result.isChanged() || pruneUnresolved();
   }

   /**
    * True only when something was removed, in which case the count is logged.
    */
   private boolean pruneUnresolved() {
      int removedCount = pruneStaleTabs();
      if (removedCount <= 0) {
         return false;
      }

      Logger.info("Pruned {} unresolved AI Helper attached tab selection(s) after rebind retries exhausted.", new Object[] { removedCount });
      return true;
   }

   /**
    * Candidates whose IDs are still held by one of our active tabs are removed first, so a stale
    * tab can only bind to an open tab nobody else holds; the selection then claims its match
    * before the attached tabs do.
    */
   private RebindResult computeRebind() {
      List<OpenTab> candidates = TabRegistry.getInstance().getTabs();
      Set activeTabIds = collectIds(candidates);
      List<OpenTab> availableCandidates = new ArrayList<>(candidates);

      removeMatchingFromList(availableCandidates, activeTabIds);

      RebindResult selection = rebindSelected(activeTabIds, availableCandidates);
      RebindResult attached = rebindAttached(activeTabIds, availableCandidates);
      return new RebindResult(
         selection.isChanged() || attached.isChanged(),
         selection.isRetry() || attached.isRetry()
      );
   }

   /**
    * Stale means TAB-kind with an ID missing from the registry. No match asks for a retry, while a
    * match replaces the selection and is taken off the candidate list so no attached tab can claim
    * the same open tab.
    */
   private RebindResult rebindSelected(Set activeTabIds, List<OpenTab> availableCandidates) {
      if (!isSelectedStale(activeTabIds)) {
         return new RebindResult(false, false);
      }

      Optional<OpenTab> match = findMatchingOpenTab(selectedTab, availableCandidates);
      if (match.isEmpty()) {
         return new RebindResult(false, true);
      }

      boolean changed = updateSelectedFrom(selectedTab, match.get());
      removeFirstWithId(availableCandidates, match.get().getTabId());
      return new RebindResult(changed, false);
   }

   /**
    * Each stale TAB entry takes the best remaining candidate; a miss flags a retry, but later
    * entries are still tried.
    */
   private RebindResult rebindAttached(Set activeTabIds, List<OpenTab> availableCandidates) {
      boolean changed = false;
      boolean needsRetry = false;
      for (int i = 0; i < attachedTabs.size(); i++) {
         TabModel tab = attachedTabs.get(i);
         if (tab.getKind() != TabKind.TAB) {
            continue;
         }

         if (isTabInSet(tab, activeTabIds)) {
            continue;
         }

         Optional<OpenTab> match = findMatchingOpenTab(tab, availableCandidates);
         if (match.isEmpty()) {
            needsRetry = true;
            continue;
         }

         // changed comes after the call so that || never short-circuits the update.
         changed = updateAttachedAt(i, tab, match.get()) || changed;
         removeFirstWithId(availableCandidates, match.get().getTabId());
      }

      return new RebindResult(changed, needsRetry);
   }

   /**
    * Uses TabModel.equals, not isEquivalentTab, to decide whether anything changed.
    */
   private boolean updateSelectedFrom(TabModel current, OpenTab match) {
      TabModel replacement = TabModel.fromOpenTab(match);
      if (Objects.equals(current, replacement)) {
         return false;
      }

      selectedTab = replacement;
      return true;
   }

   private boolean updateAttachedAt(int index, TabModel current, OpenTab match) {
      TabModel replacement = TabModel.fromOpenTab(match);
      if (Objects.equals(current, replacement)) {
         return false;
      }

      attachedTabs.set(index, replacement);
      return true;
   }

   /**
    * Re-reads the registry, so tabs that reappeared since the last attempt survive. A cleared
    * selection counts as one removal, and entries of other kinds are never pruned.
    */
   private int pruneStaleTabs() {
      Set activeTabIds = collectIds(TabRegistry.getInstance().getTabs());
      int removed = 0;

      if (isSelectedStale(activeTabIds)) {
         selectedTab = null;
         removed++;
      }

      int beforeSize = attachedTabs.size();
      attachedTabs.removeIf(tab -> {
         if (tab.getKind() != TabKind.TAB) {
            return false;
         }

         return !isTabInSet(tab, activeTabIds);
      });

      removed += (beforeSize - attachedTabs.size());
      return removed;
   }

   private boolean isSelectedStale(Set activeTabIds) {
      return selectedTab != null
         && selectedTab.getKind() == TabKind.TAB
         && !isTabInSet(selectedTab, activeTabIds);
   }

   /**
    * A null tab ID from the registry goes into the set as null, so a TAB model with a null ID then
    * counts as active.
    */
   private static Set<UUID> collectIds(List<OpenTab> tabs) {
      Set<UUID> ids = new HashSet<>();
      for (OpenTab openTab : tabs) {
         ids.add(openTab.getTabId());
      }
      return ids;
   }

   /**
    * Each held ID removes only one candidate, so registry entries repeating an ID stay available
    * for stale tabs.
    */
   private void removeMatchingFromList(List<OpenTab> candidates, Set activeTabIds) {
      if (isTabInSet(selectedTab, activeTabIds)) {
         removeFirstWithId(candidates, selectedTab.getId());
      }

      for (TabModel tab : attachedTabs) {
         if (!isTabInSet(tab, activeTabIds)) {
            continue;
         }

         removeFirstWithId(candidates, tab.getId());
      }
   }

   private static void removeFirstWithId(List<OpenTab> candidates, UUID tabId) {
      for (int i = 0; i < candidates.size(); i++) {
         if (Objects.equals(candidates.get(i).getTabId(), tabId)) {
            candidates.remove(i);
            return;
         }
      }
   }

   /**
    * Non-TAB kinds are never reported as in the set, so they are never stale and never rebound.
    */
   private static boolean isTabInSet(TabModel tab, Set activeTabIds) {
      if (null == tab || tab.getKind() != TabKind.TAB) {
         return false;
      }

      return activeTabIds.contains(tab.getId());
   }

   /**
    * The retry runs later on the display's thread with one fewer attempt; a missing or disposed
    * display ends the chain without pruning.
    */
   private void scheduleRetry(int retriesRemaining, BooleanSupplier stillActive) {
      if (retriesRemaining <= 1) {
         return;
      }

      Display display = host.getDisplay();
      if (null == display || display.isDisposed()) {
         return;
      }

      display.timerExec(
         RETRY_DELAY_MS,
         () -> refreshWithRetries(retriesRemaining - 1, stillActive));
   }

   /**
    * Candidates must agree on position, connection, folder and path. Among those, one whose title
    * equals the tab's display name wins; otherwise the first in list order does. Example: two open
    * tabs on the same path and position titled A and B, with the model named B, rebind to B.
    */
   private Optional<OpenTab> findMatchingOpenTab(TabModel tab, List<OpenTab> candidates) {
      List<OpenTab> matches = candidates.stream()
         .filter(candidate -> matchesOpenTab(tab, candidate))
         .toList();
      if (matches.isEmpty()) {
         return Optional.empty();
      }

      return matches.stream()
         .filter(candidate -> StringUtils.equals(candidate.getTitle(), tab.displayName()))
         .findFirst()
         .or(() -> Optional.of(matches.get(0)));
   }

   /**
    * Tab ID, index and group are not compared, which lets an open tab with a different ID match a
    * stale model.
    */
   private boolean matchesOpenTab(TabModel tab, OpenTab openTab) {
      if (null == tab || null == openTab) {
         return false;
      }

      return tab.getPosition() == openTab.getPosition()
         && StringUtils.equals(tab.connectionId(), openTab.connectionId())
         && StringUtils.equals(tab.getFolder(), openTab.getFolder())
         && StringUtils.equals(tab.getPath(), openTab.getPath());
   }

   public void clearSelection() {
      clearSelectedTab();
   }

   /**
    * Compares IDs only, so two null IDs count as the same; tab must not be null.
    */
   private boolean isSelectedTab(TabModel tab) {
      return selectedTab != null && Objects.equals(selectedTab.getId(), tab.getId());
   }

   /**
    * The selected tab comes first, then the attached tabs, deduplicated by ID. An attached tab
    * sharing the selection's ID is shown only once, in the selected slot. Entries without an ID
    * are all shown, except one equal to the selection.
    */
   private List<TabModel> getDisplayList() {
      List<TabModel> tabs = new ArrayList<>(attachedTabs.size() + 1);
      Set<UUID> seen = new LinkedHashSet<>();
       if (selectedTab != null) {
            tabs.add(selectedTab);
            seen.add(selectedTab.getId());
       }

      for (TabModel tab : attachedTabs) {
         // seen.add returns false for an ID already present, which hides the selection's twin and
         // collapses attached entries sharing an ID. Example: selection S with ID 1 and attached
         // [A with ID 1, B with ID 2, C with no ID] gives [S, B, C].
         if (tab.getId() == null ? !tab.equals(selectedTab) : seen.add(tab.getId())) {
            tabs.add(tab);
         }
      }

      return tabs;
   }

   /**
    * Used for the selection handed out by toOpenTabSelection.
    */
   private static OpenTab toOpenTab(TabModel tab) {
      return new OpenTab(
        tab.getId(),
        tab.displayName(),
        tab.getPosition(),
        tab.getIndex(),
        tab.connectionId(),
        tab.getGroup(),
        tab.getFolder(),
        tab.getPath()
     );
   }

}
