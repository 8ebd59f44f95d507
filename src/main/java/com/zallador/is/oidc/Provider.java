/*
 * Stores one OpenID Connect provider's settings: its discovery metadata (endpoints and supported
 * values), this server's client choices, and an active flag. setIData copies each key found in an
 * IData document into the matching field and leaves any field whose key is absent at its current
 * value. getIData writes the fields back under the same keys and turns active, minimum ACR and max
 * age into strings. A ProviderCommunicator is created lazily, shares this object and reads its
 * package-visible fields to build requests. Because it caches values derived from them, setIData
 * clears that cache after every load.
 */
package com.zallador.is.oidc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

public class Provider implements IDataCodable {
  public final static String SFDC_NAME      = "salesforce.com", SFDC_TEST_NAME = "salesforce.com Test";
  
  /**
   * Flow selectors for oidcFlow. ProviderCommunicator compares only against OIDC_CODE_FLOW, so any
   * other value is treated as the implicit flow.
   */
  public final static int    OIDC_CODE_FLOW = 0, OIDC_IMPLICIT_FLOW = 1;
  
  /**
   * Neither setIData nor getIData touches this field, so a provider loaded from IData stays in the
   * code flow unless package code sets it.
   */
  int oidcFlow = OIDC_CODE_FLOW;
  
  /**
   * Sent as the prompt parameter whenever prompt is null or empty. It is URL-encoded with spaces
   * as %20.
   */
  public final static String DEFAULT_PROMPT = "login consent select_account";
  
  /**
   * Created on the first getCommunicator call and then reused, so its cached query values must be
   * reset whenever settings change.
   */
  private ProviderCommunicator communicator = null;
  
  /**
   * Fields are package-visible so ProviderCommunicator can read them directly. Names with
   * underscores match the IData keys used by setIData and getIData.
   */
  String name;
  boolean active;
  String issuer;
  String authorization_endpoint;
  String token_endpoint;
  String userinfo_endpoint;
  String registration_endpoint;
  String revocation_endpoint;
  String jwks_uri;
  /**
   * These defaults hold until setIData finds the matching key. A present key replaces the whole
   * array, even when its value is null.
   */
  String[] scopes_supported = new String[] { "openid" };
  String[] response_types_supported = new String[] { "code", "id_token", "token id_token" };
  String[] response_modes_supported = new String[] { "query", "fragment" };
  String[] grant_types_supported = new String[] { "authorization_code", "implicit" };
  String[] acr_values_supported;
  String[] display_values_supported;
  String[] subject_types_supported;
  String[] id_token_signing_alg_values_supported;
  String[] id_token_signing_enc_values_supported;
  String[] id_token_encryption_alg_values_supported;
  String[] id_token_encryption_enc_values_supported;
  String[] request_object_signing_alg_values_supported;
  String[] request_object_encryption_alg_values_supported;
  String[] request_object_encryption_enc_values_supported;
  String[] token_endpoint_auth_signing_alg_values_supported;
  String[] token_endpoint_auth_methods_supported = new String[] { "client_secret_basic" };
  String[] userinfo_signing_alg_values_supported;
  String[] claim_types_supported = new String[] { "normal" };
  String[] claims_supported;
  String service_documentation;
  String[] claims_locales_supported;
  String[] ui_locales_supported;
  /**
   * setIData casts these three to Boolean, so the document must hold Boolean objects rather than
   * the string form used for active. A null value throws when it is unboxed.
   */
  boolean claims_parameter_supported = false;
  boolean request_parameter_supported = false;
  boolean request_uri_parameter_supported = true;
  boolean require_request_uri_registration = false;
  String op_policy_uri;
  String op_tos_uri;
  String clientId;
  /**
   * A value of -1 means no acr_values parameter is sent, and 0 to 4 pick the level list built by
   * ProviderCommunicator. It is read from a string and written back as one.
   */
  int minimumACR = -1;
  /**
   * Sent as max_age only when it is above 0, so the default 0 leaves the parameter out.
   */
  long maxAge = 0;
  String display;
  String[] uiLocales;
  String[] claimsLocales;
  /**
   * Can be loaded from the redirection_endpoint key, but ProviderCommunicator overwrites it with
   * the URL-encoded callback URL it computes.
   */
  String redirectionEndpoint;
  String prompt;
  String id_token_signing_alg;
  String id_token_signing_enc;
  String id_token_encryption_alg;
  String id_token_encryption_enc;
  String request_object_signing_alg;
  String request_object_encryption_alg;
  String request_object_encryption_enc;
  String token_endpoint_auth_signing_alg;
  String response_type;
  String response_mode;
  String display_value;
  String subject_type;
  String token_endpoint_auth_method;
  
  /**
   * Leaves every field at its default and creates no communicator until getCommunicator is first
   * called.
   */
  public Provider() {
    
  }
  
  public Provider(IData in) {
    setIData(in);
  }
  
  /**
   * Creates the communicator on the first call and returns that same instance afterwards.
   */
  public ProviderCommunicator getCommunicator() {
    if ( communicator == null ) {
      communicator = new ProviderCommunicator(this);
    }
    
    return communicator;
  }
  
  public void activate() {
    this.active = true;
  }
  
  public void deactivate() {
    this.active = false;
  }
  
  public boolean isActive() {
    return this.active;
  }
  
  public String getName() {
    return this.name;
  }
  
  public String getIssuer() {
    return this.issuer;
  }
  
  /**
   * No cache reset is needed here, because the communicator reads clientId fresh each time it
   * builds a URL.
   */
  public void setClientId(String clientId) {
    this.clientId = clientId;
  }
  
  public String getClientId() {
    return this.clientId;
  }
  
  @Override
  public void setIData(IData in) {
    // One cursor serves every lookup. Each first(key) call searches from the start of the
    // document, so the key order in the input does not matter.
    IDataCursor cur = in.getCursor();
    
    if ( cur.first("name") ) {
      name = (String)cur.getValue();
    }

    if ( cur.first("active") ) {
      // Only the exact string "true" sets active. Any other string, such as "TRUE" or "yes", makes
      // it false, and a non-String value throws ClassCastException.
      active = "true".equals((String)cur.getValue());
    }
    
    if ( cur.first("issuer") ) {
      issuer = (String)cur.getValue();
    }
    
    if ( cur.first("authorization_endpoint") ) {
      authorization_endpoint = (String)cur.getValue();
    }
    
    if ( cur.first("token_endpoint") ) {
      token_endpoint = (String)cur.getValue();
    }
    
    if ( cur.first("userinfo_endpoint") ) {
      userinfo_endpoint = (String)cur.getValue();
    }
    
    if ( cur.first("registration_endpoint") ) {
      registration_endpoint = (String)cur.getValue();
    }
    
    if ( cur.first("revocation_endpoint") ) {
      revocation_endpoint = (String)cur.getValue();
    }
    
    if ( cur.first("jwks_uri") ) {
      jwks_uri = (String)cur.getValue();
    }
    
    if ( cur.first("display") ) {
      display = (String)cur.getValue();
    }
    
    if ( cur.first("ui_locales") ) {
      // Array-valued keys must hold String[]. The reference read from the document is assigned to
      // the field.
      uiLocales = (String[])cur.getValue();
    }
    
    if ( cur.first("claims_locales") ) {
      claimsLocales = (String[])cur.getValue();
    }
    
    if ( cur.first("redirection_endpoint") ) {
      redirectionEndpoint = (String)cur.getValue();
    }
    
    if ( cur.first("client_id") ) {
      clientId = (String)cur.getValue();
    }
    
    if ( cur.first("prompt") ) {
      prompt = (String)cur.getValue();
    }
    
    if ( cur.first("scopes_supported") ) {
      scopes_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("acr_values_supported") ) {
      acr_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("grant_types_supported") ) {
      grant_types_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("acr_values_supported") ) {
      acr_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("claim_types_supported") ) {
      claim_types_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("claims_supported") ) {
      claims_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("claims_locales_supported") ) {
      claims_locales_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("ui_locales_supported") ) {
      ui_locales_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("service_documentation") ) {
      service_documentation = (String)cur.getValue();
    }
    
    if ( cur.first("claims_parameter_supported") ) {
      claims_parameter_supported = (Boolean)cur.getValue();
    }
    
    if ( cur.first("request_parameter_supported") ) {
      request_parameter_supported = (Boolean)cur.getValue();
    }
    
    if ( cur.first("request_uri_parameter_supported") ) {
      request_uri_parameter_supported = (Boolean)cur.getValue();
    }
    
    if ( cur.first("op_policy_uri") ) {
      op_policy_uri = (String)cur.getValue();
    }
    
    if ( cur.first("op_tos_uri") ) {
      op_tos_uri = (String)cur.getValue();
    }
    
    if ( cur.first("id_token_signing_alg_values_supported") ) {
      id_token_signing_alg_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("id_token_signing_enc_values_supported") ) {
      id_token_signing_enc_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("id_token_encryption_alg_values_supported") ) {
      id_token_encryption_alg_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("id_token_encryption_enc_values_supported") ) {
      id_token_encryption_enc_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("request_object_signing_alg_values_supported") ) {
      request_object_signing_alg_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("request_object_encryption_alg_values_supported") ) {
      request_object_encryption_alg_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("request_object_encryption_enc_values_supported") ) {
      request_object_encryption_enc_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("token_endpoint_auth_signing_alg_values_supported") ) {
      token_endpoint_auth_signing_alg_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("userinfo_signing_alg_values_supported") ) {
      userinfo_signing_alg_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("response_types_supported") ) {
      response_types_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("response_modes_supported") ) {
      response_modes_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("display_values_supported") ) {
      display_values_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("subject_types_supported") ) {
      subject_types_supported = (String[])cur.getValue();
    }
    
    if ( cur.first("token_endpoint_auth_methods_supported") ) {
      token_endpoint_auth_methods_supported = (String[])cur.getValue();
    }
    
    // Parsed from a string, e.g. "2" gives 2. A non-numeric value throws NumberFormatException,
    // and the keys after this one are not read. The key is the same one getIData writes.
    if ( cur.first("minumum_acr") ) {
      minimumACR = Integer.parseInt((String)cur.getValue());
    }
    
    // Parsed the same way as the minimum ACR, e.g. "300" gives 300. Because getIData writes it
    // back as a string, a round trip keeps the value.
    if ( cur.first("max_age") ) {
      maxAge = Long.parseLong((String) cur.getValue());
    }
    
    if ( cur.first("id_token_signing_alg") ) {
      id_token_signing_alg = (String)cur.getValue();
    }
    
    if ( cur.first("response_type") ) {
      response_type = (String)cur.getValue();
    }
    
    if ( cur.first("display_value") ) {
      display_value = (String)cur.getValue();
    }
    
    if ( cur.first("subject_type") ) {
      subject_type = (String)cur.getValue();
    }
    
    if ( cur.first("token_endpoint_auth_method") ) {
      token_endpoint_auth_method = (String)cur.getValue();
    }
    
    if ( cur.first("response_type") ) {
      response_type = (String)cur.getValue();
    }
    
    if ( cur.first("id_token_signing_enc") ) {
      id_token_signing_enc = (String)cur.getValue();
    }
    
    if ( cur.first("id_token_encryption_alg") ) {
      id_token_encryption_alg = (String)cur.getValue();
    }
    
    if ( cur.first("id_token_encryption_enc") ) {
      id_token_encryption_enc = (String)cur.getValue();
    }
    
    if ( cur.first("request_object_signing_alg") ) {
      request_object_signing_alg = (String)cur.getValue();
    }
    
    if ( cur.first("request_object_encryption_alg") ) {
      request_object_encryption_alg = (String)cur.getValue();
    }
    
    if ( cur.first("request_object_encryption_enc") ) {
      request_object_encryption_enc = (String)cur.getValue();
    }
    
    if ( cur.first("token_endpoint_auth_signing_alg") ) {
      token_endpoint_auth_signing_alg = (String)cur.getValue();
    }
    
    // Clears the communicator's cached redirect URI and acr_values so the next URL reflects the
    // new settings. On a provider that has none yet, this call also creates the communicator.
    getCommunicator().resetCalculatedQueryParams();
  }

  @Override
  public IData getIData() {
    // Most fields go out as stored. The three boolean supported flags are boxed to Boolean, which
    // matches what setIData casts them to, while active, minimum ACR and max age are turned into
    // strings that setIData parses back.
    return IDataFactory.create(new Object[][]{
      { "name", name },
      { "active", active ? "true" : "false" },
      { "issuer", issuer },
      { "authorization_endpoint", authorization_endpoint },
      { "token_endpoint", token_endpoint },
      { "userinfo_endpoint", userinfo_endpoint },
      { "registration_endpoint", registration_endpoint },
      { "revocation_endpoint", revocation_endpoint },
      { "jwks_uri", jwks_uri },
      { "display", display },
      { "ui_locales", uiLocales },
      { "claims_locales", claimsLocales },
      { "redirection_endpoint", redirectionEndpoint },
      { "client_id", clientId },
      { "prompt", prompt },
      { "scopes_supported", scopes_supported },
      { "grant_types_supported", grant_types_supported },
      { "acr_values_supported", acr_values_supported },
      { "claim_types_supported", claim_types_supported },
      { "claims_supported", claims_supported },
      { "claims_locales_supported", claims_locales_supported },
      { "ui_locales_supported", ui_locales_supported },
      { "service_documentation", service_documentation },
      { "claims_parameter_supported", claims_parameter_supported },
      { "request_parameter_supported", request_parameter_supported },
      { "request_uri_parameter_supported", request_uri_parameter_supported },
      { "op_policy_uri", op_policy_uri},
      { "op_tos_uri", op_tos_uri},
      { "id_token_signing_alg_values_supported", id_token_signing_alg_values_supported },
      { "id_token_signing_enc_values_supported", id_token_signing_enc_values_supported },
      { "id_token_encryption_alg_values_supported", id_token_encryption_alg_values_supported },
      { "id_token_encryption_enc_values_supported", id_token_encryption_enc_values_supported },
      { "request_object_signing_alg_values_supported", request_object_signing_alg_values_supported },
      { "request_object_encryption_alg_values_supported", request_object_encryption_alg_values_supported },
      { "request_object_encryption_enc_values_supported", request_object_encryption_enc_values_supported },
      { "token_endpoint_auth_signing_alg_values_supported", token_endpoint_auth_signing_alg_values_supported },
      { "userinfo_signing_alg_values_supported", userinfo_signing_alg_values_supported },
      { "response_types_supported", response_types_supported },
      { "response_modes_supported", response_modes_supported },
      { "display_values_supported", display_values_supported },
      { "subject_types_supported", subject_types_supported },
      { "token_endpoint_auth_methods_supported", token_endpoint_auth_methods_supported },
      { "minumum_acr", Integer.toString(minimumACR) },
      { "max_age", Long.toString(maxAge) },
      { "id_token_signing_alg", id_token_signing_alg },
      { "response_type", response_type },
      { "display_value", display_value },
      { "subject_type", subject_type },
      { "token_endpoint_auth_method", token_endpoint_auth_method },
      { "response_type", response_type },
      { "id_token_signing_enc", id_token_signing_enc },
      { "id_token_encryption_alg", id_token_encryption_alg },
      { "id_token_encryption_enc", id_token_encryption_enc },
      { "request_object_signing_alg", request_object_signing_alg },
      { "request_object_encryption_alg", request_object_encryption_alg },
      { "request_object_encryption_enc", request_object_encryption_enc },
      { "token_endpoint_auth_signing_alg", token_endpoint_auth_signing_alg }
    });
  }
  
}
