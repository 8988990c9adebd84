/*
 * Carries the email address for which requestEmailValidationCode asks for a validation code.
 */
package it.zalvanex.bikeplus.model.webservices.datamodel.requestparams;

public class SendCodeRequestParams {
	private String mail = "";

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

}
