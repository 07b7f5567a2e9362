package com.dorrodor.highfi;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.MultiSelectListPreference;
import android.util.AttributeSet;
import android.widget.ListView;

import com.dorrodor.highfi.jsonmodeling.Category;
import com.dorrodor.highfi.jsonmodeling.ViewData;

import java.util.HashSet;
import java.util.Set;

/**
 * Multi-select preference whose stored set holds the unchecked values. Checking an item removes
 * its value and unchecking adds it. With cascadeSelection on, toggling a section also toggles its
 * descendants.
 */
public class InverseMultiSelectListPreference extends MultiSelectListPreference {

    private CharSequence[] entries;

    private CharSequence[] entryValues;

    protected Context context;

    /**
     * Mirrors the persisted set. pendingValues is the working copy edited while the dialog is
     * open.
     */
    private Set originalValues = new HashSet();

    private Set pendingValues = new HashSet();

    /**
     * Set when any add or remove really altered pendingValues. It is never cleared by a later
     * reversal: unchecking then rechecking an item leaves it true.
     */
    private boolean changed;

    private boolean cascadeSelection;

    public InverseMultiSelectListPreference(Context context) {
        this(context, null);
    }

    public InverseMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }


    /**
     * Sets the human-readable entries to be shown in the list. This will be
     * shown in subsequent dialogs.
     * <p>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues(CharSequence[])}.
     * </p>
     *
     * @param entries The entries.
     * @see #setEntryValues(CharSequence[])
     */
    @Override
    public void setEntries(CharSequence[] entries) {
        this.entries = entries;
        super.setEntries(entries);
    }

    @Override
    public CharSequence[] getEntries() {
        return this.entries;
    }

    /**
     * The list of entries to be shown in the list in subsequent dialogs.
     * <p>
     * Each entry must have a corresponding index in
     * {@link #setEntryValues(CharSequence[])}.
     * </p>
     *
     * @param entriesResId The entries array as a resource.
     * @see #setEntries(CharSequence[])
     * @see #setEntryValues(CharSequence[])
     */
    @Override
    public void setEntries(int entriesResId) {
        setEntries(getContext().getResources().getTextArray(entriesResId));
    }

    /**
     * The list of entry values to be saved.
     * <p>
     * Each value must have a corresponding index in
     * {@link #setEntries(CharSequence[])}.
     * </p>
     *
     * @param entryValues The entry values to save.
     * @see #setEntryValues(int)
     * @see #setEntries(CharSequence[])
     */
    @Override
    public void setEntryValues(CharSequence[] entryValues) {
        this.entryValues = entryValues;
        super.setEntryValues(entryValues);
    }

    @Override
    public CharSequence[] getEntryValues() {
        return this.entryValues;
    }

    public void setCascadeSelection(boolean cascade) {
        this.cascadeSelection = cascade;
    }

    @Override
    public void setValues(Set values) {
        super.setValues(values);
        originalValues.clear();
        // Values must be non-null, since addAll throws on null.
        originalValues.addAll(values);
    }

    /**
     * The list of entry values to be saved.
     * <p>
     * Each value must have a corresponding index in
     * {@link #setEntries(CharSequence[])}.
     * </p>
     *
     * @param entryValuesResId The entry values to save as a resource.
     * @see #setEntryValues(CharSequence[])
     * @see #setEntries(int)
     */
    @Override
    public void setEntryValues(int entryValuesResId) {
        setEntryValues(getContext().getResources().getTextArray(entryValuesResId));
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        // Edits are applied only on a positive close that changed something, and only if the
        // change listener accepts them.
        if (positiveResult && changed) {
            Set values = pendingValues;

            if (callChangeListener(values)) {
                setValues(values);
            }
        }

        // Reset on every close so the next dialog starts unchanged.
        changed = false;
    }

    /**
     * Prepares the dialog builder to be shown when the preference is clicked.
     * Use this to set custom properties on the dialog.
     * <p>
     * Do not {@link AlertDialog.Builder#create()} or
     * {@link AlertDialog.Builder#show()}.
     * </p>
     */
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        if ((entries == null) || (entryValues == null)) {
            throw new IllegalStateException(
                "MultiSelectListPreference requires an entries array and an entryValues array.");
        }

        boolean[] checkedItems = buildCheckedStates();
        // The same checkedItems array goes to the dialog and the listener, so cascaded updates
        // stay in step with what is shown.
        builder.setMultiChoiceItems(entries, checkedItems,
            (dialog, which, isChecked) -> onItemChecked(checkedItems, dialog, which, isChecked));
        // Cancelled edits are discarded: each new dialog starts from the persisted set.
        pendingValues.clear();
        pendingValues.addAll(originalValues);
    }

    private void onItemChecked(boolean[] checkedItems, DialogInterface dialog, int which, boolean isChecked) {
        try {
            String value = entryValues[which].toString();
            if (cascadeSelection) {
                applySectionSelection(dialog, isChecked, checkedItems, value);
            }

            if (!isChecked) {
                changed |= pendingValues.add(value);
            }
            else {
                changed |= pendingValues.remove(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void applySectionSelection(DialogInterface dialog, boolean isChecked, boolean[] checkedItems, String value) {
        for (Category category : ViewData.getInstance().getCategories()) {
            // A category matches when its section ID, as a string, equals the toggled entry value.
            if (!category.getSectionID().toString().equals(value)) {
                continue;
            }

            // Only categories with depth below 3 cascade to their children.
            if (category.getDepth() < 3) {
                ListView checkBoxList = ((AlertDialog) dialog).getListView();
                setChildrenChecked(checkBoxList, category.getSectionID(), isChecked, checkedItems);
            }
            break;
        }
    }

    // Stored values are the unchecked ones, so an item is checked when its value is absent
    private boolean[] buildCheckedStates() {
        CharSequence[] allValues = entryValues;
        int allItemsCount = allValues.length;
        boolean[] checkedItems = new boolean[allItemsCount];
        for (int i = 0; i < allItemsCount; i++) {
            String singleValue = allValues[i].toString();
            boolean shouldBeChecked = !originalValues.contains(singleValue);
            checkedItems[i] = shouldBeChecked;
        }
        return checkedItems;
    }

    private void setChildrenChecked(ListView checkBoxList, int id, boolean isChecked, boolean[] checkedItems) {
        // idx follows getCategories() in the order of entryValues and the dialog rows, which
        // leave out the highlight categories.
        int idx = 0;
        for (Category item : ViewData.getInstance().getCategories()) {
            if (item.isHighlight()) continue;
            // The null check comes first because the parent ID is compared against an int.
            if (item.getParentSectionID() != null && item.getParentSectionID() == id) {
                checkedItems[idx] = isChecked;
                checkBoxList.setItemChecked(idx, isChecked);

                String value = entryValues[idx].toString();
                if (!isChecked) {
                    changed |= pendingValues.add(value);
                }
                else {
                    changed |= pendingValues.remove(value);
                }

                // Recurse so grandchildren follow too, stopping below depth 3.
                if (item.getDepth() < 3) {
                    setChildrenChecked(checkBoxList, item.getSectionID(), isChecked, checkedItems);
                }
            }
            idx++;
        }
    }
}
