/*
 * Gives each bridge the ad view and context through protected fields, and holds three Parcelable
 * value classes with a reflective reader that fills one from JSON. getFromJSON matches public
 * field names to JSON keys, while each class writes its fields to a Parcel in a fixed order that
 * its Parcel constructor reads back field by field.
 */
package com.lanvirio.jsbridge;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.lanvirio.interfaces.AdViewCoreInterface;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;

/**
 * Base of the JavaScript bridges: holds the ad view and its context, and the parcelable values
 * that the bridges hand to the view.
 */
public abstract class OrmmaController {

	protected AdViewCoreInterface mOrmmaView;
	protected Context mContext;

	public OrmmaController(AdViewCoreInterface adView, Context context) {
		mOrmmaView = adView;
		mContext = context;
	}

	/**
	 * Makes an object of the given class and fills its public fields from the keys of the same
	 * name; a missing key keeps the field's default.
	 */
	protected static Object getFromJSON(JSONObject json, Class<?> c) throws IllegalAccessException,
			InstantiationException, NumberFormatException, JSONException {
		Object obj;
		try {
			// Needs an accessible no-argument constructor; any reflective failure, such as a
			// missing one, is rethrown as InstantiationException carrying the cause's text.
			obj = c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InstantiationException(e.toString());
		}
		// getFields lists public fields only, static ones included, so CREATOR is seen too but
		// skipped like any type other than int, float, boolean and String.
		for (Field f : c.getFields()) {
			String name = f.getName();
			if (!json.has(name)) {
				continue;
			}
			Class<?> type = f.getType();
			if (type == int.class) {
				// getInt throws JSONException when the value can't be read as a number, and
				// truncates a double such as 320.7 to 320.
				f.setInt(obj, json.getInt(name));
			} else if (type == float.class) {
				f.setFloat(obj, (float) json.getDouble(name));
			} else if (type == boolean.class) {
				// getBoolean takes true or false, or those words as strings in any case.
				f.setBoolean(obj, json.getBoolean(name));
			} else if (type == String.class) {
				f.set(obj, json.getString(name));
			}
		}
		return obj;
	}

	/**
	 * A position and size, in pixels.
	 */
	public static class Dimensions implements Parcelable {
		/**
		 * These -1 defaults remain for any key the creative's JSON leaves out, since getFromJSON
		 * skips missing keys.
		 */
		public int x = -1;
		public int y = -1;
		public int width = -1;
		public int height = -1;

		public Dimensions() {
		}

		/**
		 * Must read in the order writeToParcel writes, x, y, width, height; reordering one side
		 * alone swaps values.
		 */
		protected Dimensions(Parcel in) {
			x = in.readInt();
			y = in.readInt();
			width = in.readInt();
			height = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(x);
			out.writeInt(y);
			out.writeInt(width);
			out.writeInt(height);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<Dimensions> CREATOR = new Parcelable.Creator<Dimensions>() {
			public Dimensions createFromParcel(Parcel in) {
				return new Dimensions(in);
			}

			public Dimensions[] newArray(int size) {
				return new Dimensions[size];
			}
		};
	}

	/**
	 * The expand properties that the creative sets.
	 */
	public static class Properties implements Parcelable {
		public int width = -1;
		public int height = -1;
		public boolean useCustomClose = false;
		public boolean useBackground = false;
		public int backgroundColor = 0;
		public float backgroundOpacity = 1.0f;

		public Properties() {
		}

		protected Properties(Parcel in) {
			width = in.readInt();
			height = in.readInt();
			// Booleans travel as ints, 1 for true; any other number reads back as false.
			useCustomClose = in.readInt() == 1;
			useBackground = in.readInt() == 1;
			backgroundColor = in.readInt();
			backgroundOpacity = in.readFloat();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(width);
			out.writeInt(height);
			out.writeInt(useCustomClose ? 1 : 0);
			out.writeInt(useBackground ? 1 : 0);
			out.writeInt(backgroundColor);
			out.writeFloat(backgroundOpacity);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<Properties> CREATOR = new Parcelable.Creator<Properties>() {
			public Properties createFromParcel(Parcel in) {
				return new Properties(in);
			}

			public Properties[] newArray(int size) {
				return new Properties[size];
			}
		};
	}

	/**
	 * How the audio or video player plays its content.
	 */
	public static class PlayerProperties implements Parcelable {
		public boolean audioMuted;
		/**
		 * OrmmaPlayer uses a fresh instance when given none, so playback then starts at once and
		 * shows controls, unmuted and not looping.
		 */
		public boolean autoPlay = true;
		public boolean showControl = true;
		public boolean doLoop;
		public String startStyle = "normal";
		public String stopStyle = "normal";

		public PlayerProperties() {
		}

		protected PlayerProperties(Parcel in) {
			audioMuted = in.readInt() == 1;
			autoPlay = in.readInt() == 1;
			showControl = in.readInt() == 1;
			doLoop = in.readInt() == 1;
			// Parcel strings may be null, so a null style survives the round trip.
			startStyle = in.readString();
			stopStyle = in.readString();
		}

		/**
		 * The controls argument sets showControl and loop sets doLoop.
		 */
		public void setProperties(boolean audioMuted, boolean autoPlay, boolean controls, boolean loop,
				String startStyle, String stopStyle) {
			this.audioMuted = audioMuted;
			this.autoPlay = autoPlay;
			this.showControl = controls;
			this.doLoop = loop;
			this.startStyle = startStyle;
			this.stopStyle = stopStyle;
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			out.writeInt(audioMuted ? 1 : 0);
			out.writeInt(autoPlay ? 1 : 0);
			out.writeInt(showControl ? 1 : 0);
			out.writeInt(doLoop ? 1 : 0);
			out.writeString(startStyle);
			out.writeString(stopStyle);
		}

		@Override
		public int describeContents() {
			return 0;
		}

		public static final Parcelable.Creator<PlayerProperties> CREATOR = new Parcelable.Creator<PlayerProperties>() {
			public PlayerProperties createFromParcel(Parcel in) {
				return new PlayerProperties(in);
			}

			public PlayerProperties[] newArray(int size) {
				return new PlayerProperties[size];
			}
		};
	}
}
