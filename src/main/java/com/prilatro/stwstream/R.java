package com.prilatro.stwstream;

public final class R {
	private R() {
	}

	public static final class color {
		public static int stw_background = 2130837510;

		private color() {
		}
	}

	public static final class drawable {
		public static int ic_launcher = 2130968582;

		private drawable() {
		}
	}

	public static final class string {
		public static int token_server_url = 2131427328;

		private string() {
		}
	}

	public static final class style {
		public static int Theme_StwStream = 2131296266;

		private style() {
		}
	}
}
