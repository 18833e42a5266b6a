package com.lansadex.content.interchange.impl;

import com.lansadex.content.ContentException;
import com.lansadex.content.data.Folderable;

/**
 * An interface used for updating objects.
 */
public interface Updater
{
	/**
	 * Update the object with the provided modification information.
	 *
	 * @param srcObject an object to be modified.
	 * @param mode The interchange mode, see Interchange.Mode for values.
	 * @param transactionId identifies the transaction this update belongs to
	 */
	abstract void updateObject( Folderable srcObject, int mode, String transactionId ) throws ContentException;
}
