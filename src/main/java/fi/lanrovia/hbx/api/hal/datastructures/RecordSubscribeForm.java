package fi.lanrovia.hbx.api.hal.datastructures;

import android.util.Log;

import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import java.util.Map;

/**
 * Intent form for record subscriptions.
 */
public class RecordSubscribeForm extends IntentForm {

  private static final String logTag = RecordSubscribeForm.class.getSimpleName();

  public RecordSubscribeForm(ReadableRepresentation subscribeIntent) {
    super(subscribeIntent);
  }

  @Override
  public boolean validateFormData(Map formData) {
    // Here we can check the format before posting to server
    if (this.selectedOption < 0 || this.selectedOption >= options.size()) {
      Log.e(logTag, "Selected option is invalid: " + this.selectedOption );
      return false;
    }

    return super.validateFormData(formData);
  }

}
