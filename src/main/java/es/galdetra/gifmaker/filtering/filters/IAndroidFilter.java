/*
 * The contract for filters: take an image and return the filtered result.
 */
package es.galdetra.gifmaker.filtering.filters;

import es.galdetra.gifmaker.filtering.core.AndroidImage;

public interface IAndroidFilter {
	
	AndroidImage process(AndroidImage imageIn);

}
