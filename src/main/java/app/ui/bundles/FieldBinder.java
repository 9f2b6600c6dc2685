/*
 * Static helpers that assign a RequirementsRepository and a JaldaToRepository straight into an
 * AttributesListView's fields, overwriting any earlier value.
 */
package app.ui.bundles;

import requirements.RequirementsRepository;

import settings2.JaldaToRepository;

// Injects dependencies into AttributesListView fields.
public abstract class FieldBinder {
    /**
     * No null check is made on either argument.
     */
    public static void bindFirstSource(AttributesListView attributesListView, RequirementsRepository requirementsRepository) {
        attributesListView.requirementsRepository = requirementsRepository;
    }

    public static void bindSecondSource(AttributesListView attributesListView, JaldaToRepository jaldaToRepository) {
        attributesListView.jaldaToRepository = jaldaToRepository;
    }

}
