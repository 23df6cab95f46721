package com.brilezo.XXXSpeed.resources;

public final class R {
	private R() { }

	public static final class drawable {
		public static final int app_icon = 2131099730;

		private drawable() { }
	}

	public static final class string {
		public static final int app_name = 2131492897;

		private string() { }
	}

	public static final class xml {
		public static final int filepaths = 2131689472;

		private xml() { }
	}
}
