/*
 * Login page for a content server data source. It renders user name and password controls and
 * checks the credentials by opening and ending a content server session. getContent and
 * validatePage share a remembered login name and password on the page instance. That lets a stored
 * password appear only as a placeholder; if the user leaves it and the name unchanged, the stored
 * password goes back into the page resources without a new login. getContent must run before
 * validatePage on the same instance.
 */
package com.lansadex.content.service.cws.sci;

import com.lansadex.content.StringResource;
import com.lansadex.content.app.Session;
import com.lansadex.content.service.cws.CWSUtil;
import com.lansadex.content.service.cws.CwsConstants;
import com.lansadex.remote.ServiceException;
import com.lansadex.remote.sci.SciLabelElement;
import com.lansadex.remote.sci.SciPage;
import com.lansadex.remote.sci.SciPasswordElement;
import com.lansadex.remote.sci.SciTextElement;
import com.lansadex.remote.sci.TypeStyle;
import com.lansadex.remote.sci.ValidationException;
import com.lansadex.remote.util.NamedValueMap;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DataSourceLoginPage extends ContentServerAdminPage {
    static Class dataSourceLoginPageClass;
    private static final Log log = LogFactory.getLog(dataSourceLoginPageClass == null ? (dataSourceLoginPageClass = classForName("com.lansadex.content.service.cws.sci.DataSourceLoginPage")) : dataSourceLoginPageClass);
    /**
     * Password to write back into the page resources. It is set when a stored password is shown or
     * when a login check succeeds.
     */
    private String realPassword;
    /**
     * User name as shown by the last getContent. A change to it forces a new login check.
     */
    private String realLoginName;
    
    protected DataSourceLoginPage(String title, String instructions, String helpURI, String imageURI, Locale locale) {
        super(title, instructions, helpURI, imageURI, locale);
    }

    public String getContent(int errorCode, NamedValueMap pageResources) {
        String userName = (String) pageResources.get(CwsConstants.PREF_KEY_USER);
        String password = (String) pageResources.get(CwsConstants.PREF_KEY_PASSWORD);
        if (userName == null)
            userName = "";
        if (password == null)
            password = "";
        
        realLoginName = userName;
        SciPage sciPage = new SciPage();

        SciTextElement userNameControl = new SciTextElement(CwsConstants.PREF_KEY_USER,
                StringResource.get("sci.datasource.login.userName"));
        userNameControl.setValue(userName);
        userNameControl.setMandatoryValidation(StringResource.get(
                "sci.datasource.error.login.noUserName"));

        SciPasswordElement passwordControl = new SciPasswordElement(
                CwsConstants.PREF_KEY_PASSWORD, StringResource.get(
                        "sci.datasource.login.password"), StringResource
                        .get("sci.datasource.login.confirm"), StringResource
                        .get("sci.datasource.error.login.passwordConfirmMismatch"));
        
        // a stored password is shown as a placeholder and remembered, unless
        // the last login attempt failed
        if (!password.equals("") && errorCode != CwsConstants.DS_LOGIN_FAILED_ERROR) {
            // The control gets the DISPLAY_PWD placeholder, not the stored password, which is kept
            // in realPassword instead.
            passwordControl.setValue(CwsConstants.DISPLAY_PWD);
            realPassword = password;
        }

        sciPage.add(userNameControl);
        sciPage.add(passwordControl);
       

        if (errorCode == CwsConstants.DS_LOGIN_FAILED_ERROR) {
            SciLabelElement loginFailedLabel = new SciLabelElement(StringResource.get("sci.datasource.error.loginFailed"),
                    TypeStyle.STYLE_IMPORTANT);
            sciPage.add(loginFailedLabel);
        }

       
        return sciPage.toString();
    }
     
    public void validatePage(NamedValueMap pageResources) throws ValidationException, ServiceException {
        String psswd = (String)pageResources.get(CwsConstants.PREF_KEY_PASSWORD);
        String loginName = (String) pageResources.get(CwsConstants.PREF_KEY_USER);
        // The login check is skipped only when a password is remembered, the field still holds the
        // placeholder and the user name is unchanged. For example, after getContent showed user
        // "u" with a stored password, submitting "u" with the untouched placeholder skips the
        // check.
        boolean needVerify = (realPassword == null) || 
							(! psswd.equals(CwsConstants.DISPLAY_PWD)) ||
							(! realLoginName.equals(loginName));
		if (needVerify) {
			try {
				// The session is opened only to prove the credentials and is ended right away. Any
				// failure is logged and reported as DS_LOGIN_FAILED_ERROR, which the next
				// getContent uses to show the failure label and leave out the placeholder.
				Session csSession = CWSUtil.getContentServerSession(pageResources);
				realPassword = psswd;
				csSession.end();
			}
			catch (Exception ex ) {
				DataSourceLoginPage.log.error("Validation failed for user=" + loginName, ex);
				throw new ValidationException(CwsConstants.DS_LOGIN_FAILED_ERROR);
			}
        }
		if (realPassword != null) {
			// Puts the remembered password into the page resources in place of the placeholder, or
			// confirms the just-checked typed one, so the saved settings hold the actual password.
			pageResources.put(CwsConstants.PREF_KEY_PASSWORD, realPassword);
		}
		    
    }
     
    static Class classForName(String className) {
        try {
            Class classDefinition = Class.forName(className);
            return classDefinition;
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
