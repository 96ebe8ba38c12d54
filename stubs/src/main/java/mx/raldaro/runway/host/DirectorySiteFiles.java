/*
 * Stand-in for the host: the plugin's file area over a real directory, one subfolder a site.
 */
package mx.raldaro.runway.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

import mx.raldaro.runway.spi.model.FileEntry;
import mx.raldaro.runway.spi.service.PluginSiteFiles;

/** Keeps each site's plugin files in {@code root/siteId/}. */
public final class DirectorySiteFiles implements PluginSiteFiles {

    private final Path root;

    public DirectorySiteFiles(Path root) {
        this.root = Objects.requireNonNull(root, "root");
    }

    @Override
    public Optional<FileEntry> stat(String siteId, String name) throws IOException {
        Path file = file(siteId, name);
        return Files.exists(file) ? Optional.of(new FileEntry(Files.isDirectory(file), Files.size(file))) : Optional.empty();
    }

    @Override
    public Optional<String> readText(String siteId, String name) throws IOException {
        Path file = file(siteId, name);
        return Files.exists(file) ? Optional.of(Files.readString(file, StandardCharsets.UTF_8)) : Optional.empty();
    }

    @Override
    public void writeText(String siteId, String name, String text) throws IOException {
        Path file = file(siteId, name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
    }

    @Override
    public void delete(String siteId, String name) throws IOException {
        Files.deleteIfExists(file(siteId, name));
    }

    private Path file(String siteId, String name) {
        return root.resolve(siteId).resolve(name);
    }
}
