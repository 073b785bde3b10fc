/*
 * An option map built from "--key value" arguments or from a properties file, with helpers to
 * select keys by prefix and to require that a key is present.
 */
package com.drasator.spark.loader;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import shadow.com.google.common.google.common.base.Preconditions;
import shadow.com.google.common.google.common.collect.ImmutableMap;

/**
 * Class that takes in the sys args in the form of "--key value" and converts them to a Map
 *
 */
public class CLI extends HashMap<String, String> {

    public CLI(String... args) {
        // Keys are lowercased, and a value binds to the most recent key. A flag followed directly
        // by another flag is dropped, a value with no preceding key is ignored, and a repeated key
        // keeps its last value. For example, "--CSV.Location /a b" gives {csv.location=/a}.
        String key = null;
        for(String arg : args) {
            if(arg.startsWith("--")) {
                key = arg.substring(2).toLowerCase();
            } else {
                if(key != null) {
                    put(key, arg);
                    key = null;
                }
            }
        }
    }

    public CLI(Map<String, String> options) {
        super(options);
    }

    public CLI() {

    }

    public CLI namespace(String namespace) {
        return namespace(namespace, false);
    }


    /**
     * The match is a plain startsWith, so "csv" also matches "csvx.y". Strip removes the prefix
     * plus one separator character, turning "csv.location" into "location"; a key equal to the
     * namespace itself makes substring throw.
     */
    public CLI namespace(String namespace, boolean strip) {
        CLI ns = new CLI();

        forEach((k, v) -> {
            if(k.startsWith(namespace)) {
                if(strip) {
                    ns.put(k.substring(namespace.length()+1), v);

                } else {
                    ns.put(k, v);
                }
            }
        });
        return ns;
    }

    public String getOrFail(String key) {
        // A missing key throws IllegalStateException naming the key.
        Preconditions.checkState(containsKey(key), "Missing argument: " + key);
        return get(key);
    }

    private static CLI from(Properties properties) {
        ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();

        properties.forEach((k, v) -> builder.put(k.toString(), v.toString()));

        return new CLI(builder.build());
    }

    public static CLI from(Path properties, CLI override) {
        Properties p = new Properties();
        try(InputStream stream = Files.newInputStream(properties)) {
            p.load(stream);
        } catch (IOException e) {
            throw new LoaderException("Unable to load properties file " + properties, e);
        }

        CLI cli = from(p);
        // The overrides are applied after the file is read, so command-line values win over file
        // values.
        cli.putAll(override);
        return cli;
    }
}
