/*
 * Each constant names a shortcut with its category, description and default SWT accelerators,
 * which are turned into KeyAccelerator values once, when the enum is built. getKeyCombinations
 * prefers the user's list from the settings and falls back to the defaults. That list is parsed
 * again only when the stored string changes. storeKeyCombinations writes back just the lists that
 * differ from the defaults. Both storing and parsing go through the KeyStroke text format.
 */
package t3.utils.shortcut;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.bindings.keys.ParseException;
import org.eclipse.jface.bindings.keys.SWTKeySupport;
import org.eclipse.swt.SWT;
import org.pmw.tinylog.Logger;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import t3.utils.settings.ShortcutChangeNotifier;

/**
 * The catalogue of shortcuts: each with its category, description and default key combinations. The user's
 * combinations are kept in the setting {@value #SETTING} as a JSON object from id to key strokes, and take the
 * place of the defaults.
 */
public enum KeyBindingIds {

	FILE_NEW_CONNECTION(ShortcutCategory.MAIN_MENU_FILE, "New connection", SWT.MOD1 | 'N'),
	/**
	 * Has two defaults. MOD1+Q comes first, so it is the one that getFirstAccelerator and
	 * formatFirstKeyCombination use.
	 */
	FILE_EXIT(ShortcutCategory.MAIN_MENU_FILE, "Exit", SWT.MOD1 | 'Q', SWT.ALT | SWT.F4),
	/**
	 * No accelerators are given, so the defaults are an empty list and getFirstAccelerator returns
	 * 0.
	 */
	TOOLS_RUN_INTELLISHELL_SCRIPT(ShortcutCategory.MAIN_MENU_TOOLS, "Run IntelliShell script"),
	TOOLS_EXPORT_TO_SQL(ShortcutCategory.MAIN_MENU_TOOLS, "Export to SQL"),
	TOOLS_KEYBOARD_SHORTCUTS(ShortcutCategory.MAIN_MENU_TOOLS, "Keyboard shortcuts", SWT.MOD1 | SWT.SHIFT | 'K'),
	ACCOUNT_LOG_IN(ShortcutCategory.MAIN_MENU_ACCOUNT, "Log in"),
	ACCOUNT_LOG_OUT(ShortcutCategory.MAIN_MENU_ACCOUNT, "Log out"),
	GENERAL_REMOVE_ITEM(ShortcutCategory.GENERAL, "Remove the selected item", SWT.DEL),
	;

	public static final String SETTING = "shortcutManager";

	private static final Type SETTING_TYPE = new TypeToken<Map<String, List<String>>>() {}.getType();

	/**
	 * Holds the setting text that userCombinations was last built from. It is null at start, and
	 * "" never equals null, so the first call always parses.
	 */
	private static String parsedSetting;
	private static Map<KeyBindingIds, List<KeyAccelerator>> userCombinations = Map.of();

	private final ShortcutCategory category;
	private final String description;
	private final List<KeyAccelerator> defaultCombinations;

	KeyBindingIds(ShortcutCategory category, String description, int... accelerators) {
		this.category = category;
		this.description = description;
		// Converts each int accelerator once. With no varargs the list is empty.
		this.defaultCombinations = Arrays.stream(accelerators).mapToObj(KeyAccelerator::fromAccelerator).toList();
	}

	public ShortcutCategory getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public List<KeyAccelerator> getDefaultKeyCombinations() {
		return defaultCombinations;
	}

	public List<KeyAccelerator> getKeyCombinations() {
		// A user entry replaces the defaults wholly. An empty stored list therefore leaves this id
		// with no shortcut at all.
		return userCombinations().getOrDefault(this, defaultCombinations);
	}

	/**
	 * The first combination as an SWT accelerator, 0 if there is none.
	 */
	public int getFirstAccelerator() {
		List<KeyAccelerator> combinations = getKeyCombinations();
		return combinations.isEmpty() ? 0 : combinations.get(0).getAccelerator();
	}

	public String formatFirstKeyCombination() {
		List<KeyAccelerator> combinations = getKeyCombinations();
		return combinations.isEmpty() ? "" : combinations.get(0).formatAccelerator();
	}

	public String formatKeyCombinations() {
		return getKeyCombinations().stream().map(KeyAccelerator::formatAccelerator).collect(Collectors.joining(", "));
	}

	/**
	 * Stores the given combinations in the settings, those that differ from the defaults, and saves them.
	 */
	public static void storeKeyCombinations(Map<KeyBindingIds, List<KeyAccelerator>> combinations) {
		Map<String, List<String>> setting = new LinkedHashMap<>();
		combinations.forEach((id, list) -> {
			// Ids whose list equals the defaults are left out, so the setting keeps only
			// differences. The whole setting is replaced, so any id not written falls back to its
			// defaults on the next read.
			if (!list.equals(id.defaultCombinations))
				setting.put(id.name(), list.stream()
						.map(x -> SWTKeySupport.convertAcceleratorToKeyStroke(x.getAccelerator()).format()).toList());
		});
		ShortcutChangeNotifier settings = ShortcutChangeNotifier.getInstance();
		// When nothing differs, null is stored instead of an empty JSON object.
		settings.put(SETTING, setting.isEmpty() ? null : new Gson().toJson(setting));
		settings.save();
	}

	private static synchronized Map<KeyBindingIds, List<KeyAccelerator>> userCombinations() {
		// Reads the setting on every call and compares it with the last parsed text, so a change
		// is picked up without any notice. The method is synchronized, which keeps parsedSetting
		// and userCombinations in step.
		String setting = ShortcutChangeNotifier.getInstance().get(SETTING, "");
		if (!setting.equals(parsedSetting)) {
			parsedSetting = setting;
			userCombinations = parse(setting);
		}
		return userCombinations;
	}

	private static Map<KeyBindingIds, List<KeyAccelerator>> parse(String setting) {
		Map<KeyBindingIds, List<KeyAccelerator>> result = new EnumMap<>(KeyBindingIds.class);
		// An empty setting gives an empty map, so every id uses its defaults.
		if (setting.isEmpty())
			return result;
		try {
			Map<String, List<String>> map = new Gson().fromJson(setting, SETTING_TYPE);
			// Loops over the constants rather than the JSON keys, so names that match no constant
			// are ignored.
			for (KeyBindingIds id : values()) {
				List<String> strokes = map.get(id.name());
				if (strokes == null)
					continue;
				List<KeyAccelerator> list = new ArrayList<>();
				for (String stroke : strokes) {
					list.add(KeyAccelerator.fromAccelerator(SWTKeySupport.convertKeyStrokeToAccelerator(KeyStroke.getInstance(stroke))));
				}
				result.put(id, list);
			}
		} catch (JsonParseException | ParseException e) {
			Logger.error(e, "Could not read the shortcut settings");
		}
		return result;
	}
}
