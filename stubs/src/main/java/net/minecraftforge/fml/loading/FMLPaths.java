// Stand-in for Forge's FMLPaths: the game folder is the working directory, its config folder "config".
package net.minecraftforge.fml.loading;

import java.nio.file.Path;
import java.util.function.Supplier;

public enum FMLPaths {
    GAMEDIR(() -> Path.of("").toAbsolutePath()),
    CONFIGDIR(() -> Path.of("config").toAbsolutePath());

    private final Supplier<Path> path;

    FMLPaths(Supplier<Path> path) {
        this.path = path;
    }

    public Path get() {
        return path.get();
    }
}
