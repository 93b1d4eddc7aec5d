// Stand-in for the host's start (Forge and a Minecraft server with one client): loads the mod as
// Forge would, then plays players, the console and key presses from standard input. Commands run
// on the server's thread, as typed chat does in the game.
package host;

import com.priterel.distrust.FiveDaysOfDistrust;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Input lines: {@code join NAME}, {@code op NAME}, {@code NAME /COMMAND ...},
 * {@code server /COMMAND ...}, {@code NAME goto X Y Z}, {@code NAME press KEYCODE} and
 * {@code wait SECONDS}. At the end of input it exits, whatever still runs in the background.
 */
public class ConsoleLauncher {
    public static void main(String[] args) throws Exception {
        FMLJavaModLoadingContext context = new FMLJavaModLoadingContext();
        context.construct(FiveDaysOfDistrust::new);
        context.getModEventBus().post(new FMLCommonSetupEvent());
        context.getModEventBus().post(new FMLClientSetupEvent());
        context.getModEventBus().post(new RegisterKeyMappingsEvent());
        MinecraftServer server = new MinecraftServer();
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length < 2) {
                continue;
            }
            System.out.println("> " + line.trim());
            String rest = words[1];
            switch (words[0]) {
                case "join" -> server.getPlayerList().placeNewPlayer(new ServerPlayer(server, rest));
                case "op" -> {
                    ServerPlayer player = find(server, rest);
                    if (player != null) {
                        server.getPlayerList().op(player);
                    }
                }
                case "wait" -> Thread.sleep((long) (Double.parseDouble(rest) * 1000));
                case "server" -> server.executeBlocking(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), rest));
                default -> {
                    ServerPlayer player = find(server, words[0]);
                    if (player != null) {
                        play(server, player, rest);
                    }
                }
            }
        }
        System.exit(0);
    }

    private static ServerPlayer find(MinecraftServer server, String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) {
            System.out.println("No such player: " + name);
        }
        return player;
    }

    private static void play(MinecraftServer server, ServerPlayer player, String action) {
        String[] words = action.split("\\s+");
        if (action.startsWith("/")) {
            server.executeBlocking(() -> server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), action));
        } else if (words[0].equals("goto") && words.length == 4) {
            player.setPos(Double.parseDouble(words[1]), Double.parseDouble(words[2]), Double.parseDouble(words[3]));
        } else if (words[0].equals("press") && words.length == 2) {
            Minecraft.getInstance().player = new LocalPlayer(player.getUUID(), player.getName().getString());
            KeyMapping.click(Integer.parseInt(words[1]));
            MinecraftForge.EVENT_BUS.post(new InputEvent.Key());
        } else {
            System.out.println("Unknown line.");
        }
    }
}
