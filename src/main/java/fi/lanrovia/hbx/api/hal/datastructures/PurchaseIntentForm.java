package fi.lanrovia.hbx.api.hal.datastructures;

import android.util.Log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.JsonHelper;

import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.impl.TextCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the purchase POST body. Credentials are either a JWT signed with the lock code or a plain
 * voucher code, never both.
 */
public class PurchaseIntentForm extends IntentForm {

  private static final String logTag = PurchaseIntentForm.class.getSimpleName();

  private Map properties; // The acquired data from HAL+JSON (raw format)
  private List productOptions; // List of available products
  private Map payload; // This gets written by the caller (inputs the data)
  private ImmutableMap head;
  private Map product; // This is the acquired and parsed product from properties
  private Map template3;

  // Data written in by the user:
  private String lockCode;
  private String voucherCode;
  private int selectedProduct = -1;

  // Auxiliary data
  private boolean voucherPresent;
  private final String jwtKeyId;

  /**
   * properties must contain assertion.template with payload and header, or this throws
   * NullPointerException. productOptions stays null when there is no product.
   */
  public PurchaseIntentForm(ReadableRepresentation intent) {
    super(intent);
    properties = (Map) intent.getValue("properties");
    if(properties != null) {
      template3 = (Map) ((Map) properties.get("assertion")).get("template");
      // payload is a mutable copy that callers fill in, while head stays an immutable copy of the
      // template header.
      payload = Maps.newHashMap((Map)template3.get("payload"));
      head = ImmutableMap.copyOf((Map)template3.get("header"));
      voucherPresent = properties.containsKey("voucher");

      // Read products, may be empty if not ready
      product = (Map) properties.get("product");
      if(product != null) { // If there are options write to list class object
        ImmutableList.Builder listBuilder = ImmutableList.builder();
        if (product != null) {
          List productArray = (List) product.get("options");
          if(productArray != null) {
            for (Map productMap : (List<Map>) productArray) {
              listBuilder.add(createOptionFrom(productMap));
            }
          }
          productOptions = listBuilder.build();
        }
      }
    }
    jwtKeyId = (String) intent.getValue("jwtKeyId");
  }

  public Map getHead() {
    return head;
  }

  public Map getPayload() {
    return payload;
  }

  public List getProductOptions() {
    return productOptions;
  }

  public boolean hasVoucher() {
    return voucherPresent;
  }

  public void setLockCode(String phrase) { this.lockCode = phrase; }

  public boolean setSelectedProduct(int index) {
    boolean success = false;
    // Valid indices are 0 to size-1. On failure selectedProduct keeps its value, -1 until set, and
    // no product is posted.
    if(index < 0 || productOptions.size() <= index) {
      Log.w(logTag, "Tried to set an invalid option");
    } else {
      selectedProduct = index;
      success = true;
    }
    return success;
  }

  public void setVoucherCode(String code) {
    voucherCode = code;
  }

  @Override
  public String toString() {

    // TODO: Check for null fields

    // Build the POST data:
    Map post_data = new LinkedHashMap();

    // Copy template to POST data:
    post_data.putAll(getTemplate());

    // Add the payload to the POST data:
    if(selectedProduct != -1) {
      post_data.put("product", ((IntentForm.Option) productOptions.get(selectedProduct)).getValue());
    }

    JwtBuilder jwt_builder = Jwts.builder().
      setClaims(Jwts.claims(payload)).
      setHeader(Maps.newHashMap(head));

    // Lock code as BASE64
    if (lockCode != null) {
      // The lock code wins over a voucher when both are set. The template must already hold a
      // "credentials" map to merge into.
      Map credentials;

      SignatureAlgorithm sigAlg = SignatureAlgorithm.forName((String) head.get("alg"));
      // This signWith overload takes a Base64-encoded key, so encoding lockCode makes the lock
      // code's own bytes the signing key. The algorithm comes from the header's "alg".
      jwt_builder.signWith(sigAlg, TextCodec.BASE64.encode(lockCode));
      credentials = Maps.newHashMap();
      credentials.put("assertion", jwt_builder.compact());
      ((Map)post_data.get("credentials")).putAll(credentials);
    }
    else if(voucherCode != null) {
      // Voucher code
      Map credentials = Maps.newHashMap();
      credentials.put("voucher", voucherCode);
      ((Map)post_data.get("credentials")).putAll(credentials);
    }

    // Return the form header info for post
    boolean noParseError = true;
    // Returned unchanged when validation fails. A serialization error returns null instead.
    String form_str = "Form not ready yet!";
    if(validateFormData(post_data)) {
      try {
        form_str = JsonHelper.getObjectMapper().writeValueAsString(post_data);
      }
      catch (JsonProcessingException e) {
        e.printStackTrace();
        noParseError = false;
      }
    }
    return noParseError?form_str:null;
  }

  @Override
  public boolean validateFormData(Map formData) {
    // Here we can check the format before posting to server
    if (lockCode == null && voucherCode == null) {
      Log.e(logTag, "Lock or Voucher code is not set");
      return false;
    }
    if(!formData.containsKey("credentials")) {
      Log.w(logTag, "Form is missing credentials field: " + "credentials");
      return false;
    }
    else {
      Map credentials = (Map) formData.get("credentials");
      // Exactly one of voucher or assertion must be present: both and neither are rejected.
      if(credentials.containsKey("voucher") == credentials.containsKey("assertion")) {
        Log.w(logTag, "Form is missing credentials data: " + "credentials");
        return false;
      }
    }

    return super.validateFormData(formData);

  }

}
