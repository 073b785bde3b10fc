/*
 * Resolves a root directory from this class's code source, then builds one URLClassLoader over
 * jars from DRASATOR_EXT, that root and a server/ext directory beside it, and keeps it in a static
 * field. executeUnderClassLoader installs that loader as the thread context class loader for the
 * length of one action. The static block must stay above runtimeClassLoader: static initializers
 * run in textual order, and building the loader reads serverDbmsPath.
 */
package com.selrobex.drasator.virtual.vega;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shadow.com.google.common.google.common.base.Throwables;

/**
 * Builds a class loader over JDBC driver jars found in the DRASATOR_EXT directory and around the
 * location this class was loaded from, so drivers can be added without changing the server's own
 * classpath.
 */
public class RuntimeDriverLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger(RuntimeDriverLoader.class);

    private static File serverDbmsPath;

    static {
        File aRoot = null;
        try {
            File aVirtualJar = new File(RuntimeDriverLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            // A jar at /opt/app/lib/virtual.jar gives the root /opt/app/lib; when classes are
            // loaded from a directory, that directory is the root itself.
            aRoot = aVirtualJar.isDirectory() ? aVirtualJar : aVirtualJar.getParentFile();
        } catch (Throwable theE) {
            // Failure here only leaves the root unset, so jars are then taken from DRASATOR_EXT
            // alone.
            LOGGER.info("Unable to determine aRoot for runtime loading of JDBC drivers", theE);
        }

        if (aRoot == null) {
            serverDbmsPath = null;
        } else {
            serverDbmsPath = aRoot;
            LOGGER.debug("Runtime loading of JDBC drivers from " + serverDbmsPath);
        }
    }

    private static final Optional<ClassLoader> runtimeClassLoader = getRuntimeClassLoader();

    private static Optional<ClassLoader> getRuntimeClassLoader() {
        List<URL> driverPaths = new ArrayList<>();

        // The directory must be listable: listFiles returns null otherwise, and requireNonNull
        // turns that into a NullPointerException, which here is thrown during class
        // initialization.
        Consumer<File> addJarsToPath = (dir) ->
            Arrays.stream(Objects.requireNonNull(dir.listFiles((d, name) -> name.endsWith(".jar"))))
                .map(f -> {
                    try {
                        return f.toURL();
                    } catch (Exception ex) {
                        throw Throwables.propagate(ex);
                    }
                })
                .forEach(driverPaths::add);


        String extEnvPathString = System.getenv("DRASATOR_EXT");
        if (extEnvPathString != null) {
            File extEnvPath = new File(extEnvPathString);
            if (extEnvPath.isDirectory()) {
                addJarsToPath.accept(extEnvPath);
            }
        }

        if (serverDbmsPath != null) {
            try {
                // The root directory itself goes on the path, so classes stored loose in it load
                // as well as those packed in jars.
                driverPaths.add(serverDbmsPath.toURL());
            } catch (MalformedURLException theE) {
                LOGGER.info("Unable to determine root for runtime loading of JDBC drivers", theE);
            }

            addJarsToPath.accept(serverDbmsPath);

            // Resolved against the root, so /opt/app/lib yields /opt/app/lib/../server/ext, that
            // is /opt/app/server/ext.
            File extPath = serverDbmsPath.toPath().resolve("../server/ext").toFile();
            if (extPath.isDirectory()) {
                addJarsToPath.accept(extPath);
            }
        }

        // URLClassLoader asks its parent first and then its URLs in list order, so among these
        // jars the DRASATOR_EXT ones win. The parent is the context class loader of whichever
        // thread initializes this class.
        return Optional.of(new URLClassLoader(driverPaths.toArray(new URL[0]), Thread.currentThread().getContextClassLoader()));
    }

    public static <T> T executeUnderClassLoader(Supplier<T> action) {
        if (runtimeClassLoader.isPresent()) {
            ClassLoader oldCl = Thread.currentThread().getContextClassLoader();
            runtimeClassLoader.ifPresent(Thread.currentThread()::setContextClassLoader);
            try {
                return action.get();
            } finally {
                // Restored in finally, so the caller's loader comes back even when the action
                // throws.
                Thread.currentThread().setContextClassLoader(oldCl);
            }
        } else {
            return action.get();
        }
    }
}
