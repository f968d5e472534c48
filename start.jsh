// The start: the stand-in server's host part. It loads ZenteTor from its plugin.yml (the server
// creates the main class and calls onEnable), makes a world, lets Steve join and runs ticks; then
// type calls such as mac("top"), steve.move(x, y, z, yaw, pitch, onGround), server.ticks(20).
// PROTOCOLLIB=1 loads the stand-in ProtocolLib first; PREDICTION=observe|enforce turns the
// prediction engine on.
import org.bukkit.*;
import org.bukkit.entity.*;
import com.zentetor.*;

var server = new Server(new java.io.File("run"));
var world = server.createWorld("world");
ACConfig.PREDICTION_ENABLED = System.getenv("PREDICTION") != null;
ACConfig.PREDICTION_ENFORCE = "enforce".equals(System.getenv("PREDICTION"));
if (System.getenv("PROTOCOLLIB") != null) server.load("protocollib/plugin.yml");
server.load("plugin.yml");
var steve = server.join("Steve");
server.ticks(20);

/** Types a console command such as mac("info Steve"). */
void mac(String args) { server.dispatch(server.consoleSender, ("mac " + args).trim()); }
