/*
 * Wraps a program record intent form. The constructor follows schema, then definitions, then
 * mediaTargetAction to its "required" array, and freezes it as the list of keys a POST must
 * contain. It also remembers the first option that is both a RecordOption and of type NETWORK.
 * Options are built as RecordOption through the createOptionFrom override. validateFormData checks
 * the required keys and the selected option index itself and does not defer to the base class
 * check.
 */
package fi.lanrovia.hbx.api.hal.datastructures;

import android.util.Log;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.List;
import java.util.Map;

/**
 * Record intent form class.
 */
public class RecordIntentForm extends IntentForm {

  protected static final String KEY_SCHEMA = "schema";
  protected static final String KEY_DEFINITIONS = "definitions";
  protected static final String KEY_MEDIA_TARGET_ACTION = "mediaTargetAction";
  protected static final String KEY_REQUIRED = "required";

  private static final String logTag = RecordIntentForm.class.getSimpleName();

  /**
   * List of fields that are required when forming a POST for a program record intent
   */
  private final ImmutableList requiredFields;

  private final Optional networkOption;

  public RecordIntentForm(ReadableRepresentation recordIntent) {
    super(recordIntent);
    // Each nested lookup assumes its level exists; a missing map or list ends in a
    // NullPointerException, and ImmutableList.copyOf also rejects null elements.
    Map schema = (Map)recordIntent.getValue(KEY_SCHEMA);
    Map definitions = (Map)schema.get(KEY_DEFINITIONS);
    Map mediaTargetAction = (Map) definitions.get(KEY_MEDIA_TARGET_ACTION);
    List fields = (List) mediaTargetAction.get(KEY_REQUIRED);
    requiredFields = ImmutableList.copyOf(fields);
    // Find NETWORK option
    RecordOption networkOptionObject = null;
    for (IntentForm.Option opt : (List<IntentForm.Option>) this.getOptions()) {
      // The instanceof check keeps only options built by createOptionFrom, and the break means the
      // first NETWORK option wins.
      if (opt instanceof RecordOption && opt.getType() == IntentForm.Option.Type.NETWORK) {
        // Found network option
        networkOptionObject = (RecordOption) opt;
        break;
      }
    }
    // The Optional is absent when no NETWORK option exists.
    networkOption = Optional.fromNullable(networkOptionObject);
  }

  @Override
  protected Option createOptionFrom(Map optRep) {
      return new RecordOption(optRep);
  }

  public Optional getNetworkOption() {
    return this.networkOption;
  }

  public ImmutableList getRequiredFields() {
    return requiredFields;
  }

  @Override
  public boolean validateFormData(Map formData) {
    // Here we can check the format before posting to server
    for (String field: (ImmutableList<String>)this.getRequiredFields()) {
      if (!formData.containsKey(field)) {
        Log.e(logTag, "Missing required field in form post: " + field);
        return false;
      }
    }
    // Valid indexes run from 0 to options.size() - 1, so with three options an index of 3 or -1
    // fails.
    if (this.selectedOption < 0 || this.selectedOption >= options.size()) {
      Log.e(logTag, "Selected option is invalid: " + this.selectedOption );
      return false;
    }

    return true;
  }

  /**
   * Adds nothing to Option; it serves as the type that the constructor's instanceof test looks
   * for.
   */
  public static class RecordOption extends IntentForm.Option {
      public RecordOption(Map rep) {
          super(rep);
      }
  }

}
