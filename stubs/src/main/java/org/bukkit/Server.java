// Stand-in for the game server (not a game): it loads plug-in jars, enables them and reads console
// lines, moving 20 ticks after each. Run: java -jar stand-in-server.jar [--pex] PLUGIN.jar...
package org.bukkit;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

import ru.tehkode.permissions.bukkit.PermissionsEx;

public class Server {
	private final File folder;
	private final PrintStream out;
	private final Map<String, World> worlds = new LinkedHashMap<String, World>();
	private final Map<String, Player> players = new LinkedHashMap<String, Player>();
	private final PluginManager pluginManager = new PluginManager();
	private final BukkitScheduler scheduler = new BukkitScheduler();
	private final CommandSender console;

	public Server(File folder, PrintStream out) {
		this.folder = folder;
		this.out = out;
		for (String name : new String[] {"world", "world_nether", "world_the_end"}) worlds.put(name, new World(name, out));
		console = new CommandSender("CONSOLE", out);
		Bukkit.server = this;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."), System.out);
		List<String> jars = new ArrayList<String>(Arrays.asList(args));
		if (jars.remove("--pex")) server.addPermissionsEx();
		for (String jar : jars) server.load(new File(jar));
		server.enable();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
			server.line(line);
		}
		server.stop();
	}

	public void addPermissionsEx() {
		InputStream yml = new ByteArrayInputStream("name: PermissionsEx\nversion: stand-in\n".getBytes());
		add(new PermissionsEx(), new PluginDescriptionFile(yml), null);
	}

	/** Loads a plug-in from a jar or a folder of classes: its plugin.yml, then its main class. */
	public void load(File path) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[] {path.toURI().toURL()}, Server.class.getClassLoader());
		URL yml = loader.findResource("plugin.yml");
		if (yml == null) throw new IllegalArgumentException(path + " holds no plugin.yml");
		PluginDescriptionFile description;
		try (InputStream in = yml.openStream()) {
			description = new PluginDescriptionFile(in);
		}
		add((JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance(), description, loader);
	}

	private void add(JavaPlugin plugin, PluginDescriptionFile description, URLClassLoader loader) {
		plugin.init(this, description, new File(folder, "plugins/" + description.getName()), loader);
		pluginManager.addPlugin(plugin);
	}

	public void enable() {
		for (JavaPlugin plugin : pluginManager.getPlugins()) plugin.onEnable();
	}

	public void stop() {
		for (JavaPlugin plugin : pluginManager.getPlugins()) plugin.onDisable();
	}

	/** One console line: join NAME [op], quit NAME, perm NAME NODE, move NAME WORLD X Y Z, [NAME] /command. */
	public void line(String line) throws Exception {
		String[] w = line.trim().split("\\s+");
		if (w[0].isEmpty()) return;
		Player player = w.length > 1 ? players.get(w[1]) : null;
		if (w[0].startsWith("/")) {
			command(console, w);
		} else if (players.containsKey(w[0]) && w.length > 1 && w[1].startsWith("/")) {
			command(players.get(w[0]), Arrays.copyOfRange(w, 1, w.length));
		} else if (w[0].equals("join") && w.length > 1) {
			player = new Player(w[1], w.length > 2 && w[2].equals("op"), new Location(getWorld("world"), 0, 64, 0), out);
			players.put(w[1], player);
			pluginManager.callEvent(new PlayerJoinEvent(player));
		} else if (player == null) {
			out.println("[server] unknown line, or no such player online: " + line);
		} else if (w[0].equals("quit")) {
			players.remove(w[1]).setOnline(false);
		} else if (w[0].equals("perm") && w.length == 3) {
			player.grant(w[2]);
		} else if (w[0].equals("move") && w.length == 6 && worlds.containsKey(w[2])) {
			player.teleport(new Location(getWorld(w[2]), Double.parseDouble(w[3]), Double.parseDouble(w[4]), Double.parseDouble(w[5])));
		} else {
			out.println("[server] unknown line: " + line);
		}
		scheduler.tick(20);
	}

	private void command(CommandSender sender, String[] words) {
		String label = words[0].substring(1);
		for (JavaPlugin plugin : pluginManager.getPlugins()) {
			PluginCommand command = plugin.getCommand(label.toLowerCase());
			if (command != null) {
				try {
					command.execute(sender, label, Arrays.copyOfRange(words, 1, words.length));
				} catch (RuntimeException e) {
					out.println("[server] /" + label + " failed: " + e);
					e.printStackTrace();
				}
				return;
			}
		}
		out.println("[server] unknown command: /" + label);
	}

	public World getWorld(String name) { return worlds.get(name); }
	public PluginManager getPluginManager() { return pluginManager; }
	public BukkitScheduler getScheduler() { return scheduler; }

	/**
	 * Only an online name equal to the text, ignoring case, is found here, while Bukkit's
	 * getPlayer also falls back to the online name that starts with the text and is closest in
	 * length.
	 */
	public Player getPlayer(String name) {
		for (Player p : players.values()) {
			if (p.getName().equalsIgnoreCase(name)) return p;
		}
		return null;
	}

	/** An exact name alone, else every online name that starts with the text, ignoring case. */
	public List<Player> matchPlayer(String text) {
		Player exact = getPlayer(text);
		List<Player> found = new ArrayList<Player>();
		if (exact != null) {
			found.add(exact);
			return found;
		}
		for (Player p : players.values()) {
			if (p.getName().toLowerCase().startsWith(text.toLowerCase())) found.add(p);
		}
		return found;
	}

	/**
	 * Returns nothing, while Bukkit's broadcastMessage returns the number of recipients.
	 */
	public void broadcastMessage(String message) {
		for (Player p : players.values()) p.sendMessage(message);
		console.sendMessage(message);
	}
}
