// Stand-in for the image editor SDK's intent builder: an ordinary request to edit the picture at a
// URI. Whatever answers it returns the edited picture's URI as the result's data.
package com.adobe.creativesdk.aviary;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class AdobeImageIntent {

	public static class Builder {
		private Uri data;

		public Builder(Context context) {
		}

		public Builder setData(Uri uri) {
			data = uri;
			return this;
		}

		public Intent build() {
			return new Intent(Intent.ACTION_EDIT).setDataAndType(data, "image/*");
		}
	}
}
