/*
 * Tracks validity and error messages for a model and its attached child models, and relays the
 * children's property changes to this model's listeners. Attaching or detaching children, and each
 * event passed through the overridden firePropertyChange, reruns validate(). That merges
 * validateInternal() with each child's cached state and fires a "valid" event. Until validate()
 * first runs, the flag is true and the error list is empty.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.xml.model;

import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * An abstract class for handling other domain models as components and bubbling change events up from the
 * sub-components, ensuring that the DomainModel handles its own validity rules.
 */
public abstract class DomainModel extends DomainBean {

    public static final String VALID_PROPERTY = "valid"; //$NON-NLS-1$

    private boolean valid = true;

    private List<String> validationErrors = new ArrayList<String>();

    private List<DomainModel> childModels = new ArrayList<DomainModel>();

    /**
     * Forwards every child event except "valid" through this model's firePropertyChange, so this
     * model revalidates and its listeners get the child's event with the child still as source.
     */
    private PropertyChangeListener childListener = new PropertyChangeListener() {
        @Override
        public void propertyChange( PropertyChangeEvent evt ) {
            if (!VALID_PROPERTY.equals(evt.getPropertyName())) {
                firePropertyChange(evt);
            }
        }
    };

    public List<String> getErrors() {
        return validationErrors;
    }

    public boolean isValid() {
        return valid;
    }

    /**
     * There is no duplicate check, so a model added twice is listed twice and its errors are
     * merged twice.
     */
    protected void addChildModel( DomainModel model ) {
        this.childModels.add(model);
        model.addPropertyChangeListener(this.childListener);
        validate();
    }
	
	protected void addChildModels(final Collection<? extends DomainModel> models) {
		this.childModels.addAll(models);
		for (DomainModel model : models) {
			model.addPropertyChangeListener(this.childListener);
		}
		validate();
	}

    protected void addValidationError( final String error ) {
        this.validationErrors.add(error);
    }

    /**
     * Validation runs first so that listeners reading isValid() or getErrors() see the state after
     * the change.
     */
    @Override
    protected void firePropertyChange( PropertyChangeEvent event ) {
        validate();
        super.firePropertyChange(event);
    }

	/**
	 * Replace the children.
	 */
	protected void replaceChildModels(final Collection<? extends DomainModel> modelsToRemove, final Collection<? extends DomainModel> modelsToAdd) {
		for (DomainModel model : modelsToRemove) {
			model.removePropertyChangeListener(this.childListener);
		}
		for (DomainModel model : modelsToAdd) {
			model.addPropertyChangeListener(this.childListener);
		}
		this.childModels.removeAll(modelsToRemove);
		this.childModels.addAll(modelsToAdd);
		validate();
	}

	protected void removeChildModels(final Collection<? extends DomainModel> modelsToRemove) {
		for (DomainModel model : modelsToRemove) {
			model.removePropertyChangeListener(this.childListener);
		}
		this.childModels.removeAll(modelsToRemove);
		validate();
	}

	protected void removeChildModel(final DomainModel model) {
		model.removePropertyChangeListener(this.childListener);
		this.childModels.remove(model);
		validate();
	}

    /**
     * The list is rebuilt on each run, so errors added outside validateInternal() vanish at the
     * next validation. Children are read as they were last validated, not revalidated here.
     */
    protected void validate() {
        this.validationErrors.clear();
        this.valid = validateInternal();
        for (DomainModel childModel : childModels) {
            this.valid = this.valid && childModel.isValid();
            this.validationErrors.addAll(childModel.getErrors());
        }
        // Calls the superclass directly so that announcing validity does not reenter validate().
        super.firePropertyChange(new PropertyChangeEvent(this, VALID_PROPERTY, null, this.valid));
    }

    protected abstract boolean validateInternal();

}
