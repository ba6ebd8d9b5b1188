/*
 * Declares a preference store whose setValue overloads take a preference code with a string or
 * boolean value, plus a set of preference descriptors returned by getPreferences. Each
 * value-holding descriptor keeps its current value and, on every setCurrentValue call, hands the
 * old and new values to fireIfChanged in the shared base class. That method notifies the
 * descriptor's own listeners only when the value really differs. Radio button and combo box
 * descriptors copy their allowed values into a public list and reject a default outside it. The
 * dependent descriptor only groups other descriptors with a control descriptor and a list of
 * enabling values.
 */
package com.nordedex.geneious.publicapi.plugin;

import java.util.ArrayList;
import java.util.List;

import org.virion.jam.util.SimpleListener;
import org.virion.jam.util.SimpleListenerManager;

@Deprecated
public interface GeneiousPreferences {

    public String setValue(String preferenceCode, String preferenceValue);

    public String setValue(String preferenceCode, boolean preferenceValue);

    /**
     * Nested in an interface, this class is implicitly public and static, but its package-private
     * constructor means only classes in this package can extend it.
     */
    public abstract class GeneiousPreference{
        private boolean proOnly = false;
        GeneiousPreference(String aCode, String aName){
            name = aName;
            code = aCode;
        }
        /**
         * Each preference owns its own listener manager, so a listener added to one preference is
         * never fired by changes to another.
         */
        private SimpleListenerManager listeners = new SimpleListenerManager();
        private final String name;

        private final String code;

        public void addChangelistener(SimpleListener aSimpleListener){
            listeners.add(aSimpleListener);
        }
        public void removeChangeListener(SimpleListener aSimpleListener){
            listeners.remove(aSimpleListener);
        }

        void fireIfChanged(Object oldValue, Object newValue){
            // Null-safe inequality check: null to null fires nothing, null to "x" fires, and "x"
            // to null fires because "x".equals(null) is false.
            if(oldValue == null ? newValue != null : !oldValue.equals(newValue)){
                listeners.fire();
            }
        }

        public boolean isProOnly() {
            return proOnly;
        }

        public void setProOnly(boolean proOnly) {
            this.proOnly = proOnly;
        }

        public String getName() {
            return name;
        }

        public String getCode() {
            return code;
        }
    }

    public GeneiousPreference[] getPreferences();

    public final class GeneiousCheckBoxPreference extends GeneiousPreference {
        public GeneiousCheckBoxPreference(String aCode, String aName, boolean aDefaultValue){
            super(aCode, aName);
            this.value = aDefaultValue;
        }

        private boolean value;

        public boolean getCurrentValue() {
            return value;
        }

        public void setCurrentValue(boolean value) {
            // The old boolean is boxed so fireIfChanged can compare by equals; setting true when
            // the value is already true fires no listener.
            Object oldValue = this.value;
            this.value = value;
            fireIfChanged(oldValue, value);
        }
    }

    public final class GeneiousRadioButtonPreference extends GeneiousPreference {
        public GeneiousRadioButtonPreference(String aCode, String aName, String[] values, String aDefaultValue){
            super(aCode, aName);
            // Values are copied in array order and duplicates are kept; the later contains check
            // uses equals.
            for (String v : values) {
                this.values.add(v);
            }
            // With values {"a","b"} and default "c", construction fails here, so a radio
            // preference always starts on one of its listed values.
            if (!this.values.contains(aDefaultValue)){
                throw new IllegalArgumentException("default value is not in value list for radio button preference: " + aName);
            }
            this.value = aDefaultValue;
        }

        public final List<String> values = new ArrayList<String>();

        private String value;

        public String getCurrentValue() {
            return value;
        }

        public void setCurrentValue(String value) {
            Object oldValue = this.value;
            this.value = value;
            fireIfChanged(oldValue, value);
        }
    }

    public final class GeneiousComboBoxPreference extends GeneiousPreference {
        public GeneiousComboBoxPreference(String aCode, String aName, Object[] values, Object aDefaultValue){
            super(aCode, aName);
            for (Object v : values) {
                this.values.add(v);
            }
            // Same rule as the radio preference, but compared with Object equals, so a null
            // default passes only if null is among the values.
            if (!this.values.contains(aDefaultValue)){
                throw new IllegalArgumentException("default value is not in value list for check box preference: " + aName);
            }
            this.value = aDefaultValue;
        }

        public final List<Object> values = new ArrayList<Object>();

        private Object value;

        public Object getCurrentValue() {
            return value;
        }

        public void setCurrentValue(Object value) {
            Object oldValue = this.value;
            this.value = value;
            fireIfChanged(oldValue, value);
        }
    }

    public final class GeneiousStringPreference extends GeneiousPreference {
        public GeneiousStringPreference(String aCode, String aName, String aDefaultValue){
            super(aCode, aName);
            this.value = aDefaultValue;
        }

        private String value;

        public String getCurrentValue() {
            return value;
        }

        public void setCurrentValue(String value) {
            Object oldValue = this.value;
            this.value = value;
            fireIfChanged(oldValue, value);
        }
    }

    public final class GeneiousDependentPreference extends GeneiousPreference {
        /**
         * The given array and list are stored as references without copying, so later changes to
         * them by the caller show through these public fields.
         */
        public GeneiousDependentPreference(String aCode, String aName, GeneiousPreference[] dependentPreferences, GeneiousPreference aControlPereference, List<String> aEnableValues){
            super(aCode, aName);
            this.enableValues = aEnableValues;
            this.controlPreference = aControlPereference;
            this.dependentPreferences = dependentPreferences;
        }

        public final GeneiousPreference[] dependentPreferences;
        public final GeneiousPreference controlPreference;
        public final List enableValues;
    }


}
