/*
 * Implements a CommonJS require() for Rhino that turns each module id into a URI before anything
 * is loaded. Static setup registers a classpath: URL scheme and builds the list of search roots.
 * call() hands the id to resolve(), which resolves ./ and ../ ids against the calling module's
 * URI, takes absolute paths and scheme URIs as they are, and searches MODULE_DIRS for bare ids
 * through discoverModule() and attemptModule(). The nested provider loads .sql, .txt and .html
 * targets as modules whose exports is the file text, and passes every other file to Rhino's URL
 * loader.
 */
package lanriza.rsupport.js;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptRuntime;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrappedException;
import org.mozilla.javascript.commonjs.module.ModuleScope;
import org.mozilla.javascript.commonjs.module.provider.ModuleSource;
import org.mozilla.javascript.commonjs.module.provider.SoftCachingModuleScriptProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlConnectionExpiryCalculator;
import org.mozilla.javascript.commonjs.module.provider.UrlConnectionSecurityDomainProvider;
import org.mozilla.javascript.commonjs.module.provider.UrlModuleSourceProvider;

public class RequireA extends RequireX {

    static {
        // A JVM accepts one URL stream handler factory; a second call to
        // setURLStreamHandlerFactory throws an Error, so this claims the factory for the whole
        // process when the class is first initialised.
        URL.setURLStreamHandlerFactory(new ConfigurableStreamHandlerFactory(
                "classpath", new ClassPathURLHandler()));
    }

    static class ClassPathURLHandler extends URLStreamHandler {

        private final ClassLoader classLoader;

        public ClassPathURLHandler() {
            this.classLoader = getClass().getClassLoader();
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            // The URL path is used as a resource name, so classpath:lib/a.js looks up lib/a.js on
            // the classpath; a missing resource raises IOException instead of returning a null
            // connection.
            URL resourceUrl = classLoader.getResource(u.getPath());
            if (null == resourceUrl)
                throw new IOException("can not get resource for \"" + u + "\".");
            else return resourceUrl.openConnection();
        }

    }

    static class ConfigurableStreamHandlerFactory implements
            URLStreamHandlerFactory {
        private final Map<String, URLStreamHandler> protocolHandlers;

        public ConfigurableStreamHandlerFactory(String protocol,
                                                URLStreamHandler urlHandler) {
            protocolHandlers = new HashMap<String, URLStreamHandler>();
            addHandler(protocol, urlHandler);
        }

        public void addHandler(String protocol, URLStreamHandler urlHandler) {
            protocolHandlers.put(protocol, urlHandler);
        }

        /**
         * Returns null for protocols with no registered handler, which makes java.net.URL fall
         * back to its built-in handlers for file, http and the rest.
         */
        public URLStreamHandler createURLStreamHandler(String protocol) {
            return protocolHandlers.get(protocol);
        }
    }

    //// URL Resource Support Start
    static String FILE_SEP = File.separator;
    /**
     * Only on Windows are backslashes in ids rewritten and drive-letter paths treated as absolute.
     */
    static boolean isWINDOWS = "\\".equals(FILE_SEP);
    /**
     * Matches ids that start with ./ or ../, for example ./a.js or ../lib/b.
     */
    static String RELATIVE_PATH_REGEX = "^\\.{1,2}\\/.*";
    static String WIN_ABS_REGEX = "(?i)^\\w:(\\/|\\\\).*";
    static String NIX_ABS_REGEX = "(?i)^\\/.*";
    /**
     * A run of word characters followed by a colon, such as classpath:x.js; resolve() tests it
     * after the absolute-path patterns, so on Windows C:/x counts as a path.
     */
    static String SCHEMA_REGEX = "(?i)^\\w+:.*";
    /**
     * Search roots for bare ids, tried in insertion order: the working directory, its modules
     * subdirectory, then entries from the rhino.modules property and the RHINO_MODULES variable.
     */
    static List<String> MODULE_DIRS = new ArrayList<String>();

    static {
        // The first two roots are added even if they don't exist; discoverModule skips missing
        // roots when it looks up an id.
        MODULE_DIRS.add(new File(System.getProperty("user.dir"))
                .getAbsolutePath());
        MODULE_DIRS.add(new File(System.getProperty("user.dir"), "modules")
                .getAbsolutePath());
        extractModuleDirsByPathSep(System.getProperty("rhino.modules"),
                MODULE_DIRS);
        extractModuleDirsByPathSep(System.getenv("RHINO_MODULES"), MODULE_DIRS);
    }

    public RequireA(Context cx, Scriptable nativeScope) {
        // The provider gets an empty privileged URI list and no fallback URIs; call() resolves
        // each id to a full URI before loading, and the wrapping provider caches loaded scripts
        // softly.
        super(cx, nativeScope, new SoftCachingModuleScriptProvider(
                new UrlModuleSourceProviderA(new ArrayList<URI>(), null)), null,
                null, false);
    }

    public static URI resolve(String id, URI current, URI base)
            throws IOException {
        String nid = isWINDOWS ? id.replaceAll("\\\\", "/") : id;
        nid = nid.replaceAll("\\/+", "/");
        if (nid.matches(RELATIVE_PATH_REGEX)) {
            String currentSchema = current.getScheme();
            if (!"classpath".equals(currentSchema)
                    && !"file".equals(currentSchema))
                throw new IOException("1. not implemented yet for schema:"
                        + currentSchema + ". id:\"" + id + "\".");
            // Resolving against the scheme-specific part lets opaque URIs such as
            // classpath:app/main.js take part; with id ./lib/x.js this gives app/lib/x.js and then
            // classpath:app/lib/x.js.
            String currentSchemeSpecificPart = current.getSchemeSpecificPart();
            URI pathResolver = URI.create(currentSchemeSpecificPart);
            String targetPath = pathResolver.resolve(nid).normalize()
                    .toString();
            // Relative ids get no .js or index.js probing; the resolved path is used exactly as
            // written.
            return uriNormalize(URI.create(currentSchema + ":" + targetPath));
        } else if ((isWINDOWS && nid.matches(WIN_ABS_REGEX))
                || (!isWINDOWS && nid.matches(NIX_ABS_REGEX))) {
            File moduleFile = attemptModule(nid);
            if (moduleFile != null)
                return uriNormalize(moduleFile.toURI());
            else throw new IOException("2. module file not found for \"" + id + "\".");
        } else if (nid.matches(SCHEMA_REGEX)) return uriNormalize(URI.create(nid));
        // Any remaining id is bare, such as lib/util, and is tried under each MODULE_DIRS entry in
        // order; the first match wins.
        File moduleFile = discoverModule(nid);
        if (moduleFile != null) return uriNormalize(moduleFile.toURI());
        else throw new IOException("3. module file not found for \"" + id + "\" in " + MODULE_DIRS);
    }

    /**
     * Splits a path-separator list (: on Unix, ; on Windows) and appends each entry that is an
     * existing directory and not already present as the same normalized string; returns the number
     * added, 0 for null.
     */
    private static int extractModuleDirsByPathSep(String pathsString,
                                                  List<String> MODULE_DIRS) {
        int added = 0;
        if (pathsString == null) return added;
        String[] pathArray = pathsString.split(File.pathSeparator);
        for (String spath : pathArray) {
            Path path_normalized = Paths.get(spath).normalize();
            File file = path_normalized.toFile();
            if (file.exists() && file.isDirectory()) {
                String str_path_normalized = path_normalized.toString();
                if (MODULE_DIRS.indexOf(str_path_normalized) == -1) {
                    MODULE_DIRS.add(str_path_normalized);
                    added++;
                }
            }
        }
        return added;
    }

    private static File discoverModule(String moduleRequired) {
        for (String parentPath : MODULE_DIRS) {
            File parent = new File(parentPath);
            if (parent.exists() && parent.isDirectory()) {
                File moduleFile = attemptModule(new File(parent,
                        moduleRequired).getPath());
                if (moduleFile != null) return moduleFile;
            }
        }
        return null;
    }

    /**
     * Tries an existing file as it is, an existing directory through its index.js, and otherwise
     * path plus .js when the name has no extension: lib/util gives lib/util.js, lib/util.min is
     * not probed, and a directory without index.js gives null.
     */
    private static File attemptModule(String absPath) {
        File file = new File(absPath);
        if (file.exists()) {
            if (file.isFile()) {
                return file;
            } else if (file.isDirectory()) {
                File indexFile = new File(file, "index.js");
                if (indexFile.exists() && indexFile.isFile()) return indexFile;
            }
        } else {
            String extName = getExtension(absPath);
            if ("".equals(extName)) {
                String full_fn = absPath + ".js";
                File jsFile = new File(full_fn);
                if (jsFile.exists() && jsFile.isFile()) return jsFile;
            }
        }
        return null;
    }

    private static final char EXTENSION_SEPARATOR = '.';

    /**
     * Gives the text after the last dot, or an empty string when there is no dot or a separator
     * comes after it: dir/file.txt gives txt, while a.b/c and file. give an empty string.
     */
    private static String getExtension(String fileName)
            throws IllegalArgumentException {
        if (fileName == null) return "";
        int extensionPos = fileName.lastIndexOf(EXTENSION_SEPARATOR);
        if (extensionPos == -1) return "";
        int lastSeparator = Math.max(fileName.lastIndexOf(FILE_SEP), fileName.lastIndexOf('/'));
        return lastSeparator > extensionPos ? "" : fileName
                .substring(extensionPos + 1);
    }

    //// URL Resource support End
    @Override
    public Object call(Context cx, Scriptable scope, Scriptable thisObj,
                       Object[] args) {
        if (args == null || args.length < 1)
            throw ScriptRuntime.throwError(cx, scope, "require() needs one argument");
        String id = (String) Context.jsToJava(args[0], String.class);
        // The second argument counts only when exactly two arguments are given; if it converts to
        // true, the module comes through getExportedModuleInterfaceA instead of
        // getExportedModuleInterface.
        boolean ro = (args.length == 2 && (Boolean) Context.jsToJava(args[1],
                Boolean.class));

        // require must be called with a ModuleScope as this, or the cast throws
        // ClassCastException; that scope's URI anchors relative ids.
        ModuleScope moduleScope = (ModuleScope) thisObj;
        URI base = moduleScope.getBase();
        URI current = moduleScope.getUri();
        try {
            URI uri = resolve(id, current, base);
            // The resolved URI string, not the raw id, is passed on as the module id, so different
            // spellings of one path share an id.
            String fid = uri.toString();
            if (ro) return getExportedModuleInterfaceA(cx, fid, uri, base);
            else return getExportedModuleInterface(cx, fid, uri, base, false);
        } catch (IOException e) {
            throw ScriptRuntime.throwError(cx, scope, e.getMessage());
        } catch (WrappedException e) {
            // Only wrapped IOExceptions become script errors; any other wrapped exception
            // propagates unchanged.
            Throwable actualException = e.getWrappedException();
            if (actualException instanceof IOException)
                throw ScriptRuntime.throwError(cx, scope,
                        actualException.getMessage());
            else throw e;
        }
    }

    static class UrlModuleSourceProviderA extends UrlModuleSourceProvider {

        public UrlModuleSourceProviderA(Iterable<URI> privilegedUris,
                                        Iterable<URI> fallbackUris) {
            super(privilegedUris, fallbackUris);
        }

        public UrlModuleSourceProviderA(Iterable<URI> privilegedUris,
                                        Iterable<URI> fallbackUris,
                                        UrlConnectionExpiryCalculator urlConnectionExpiryCalculator,
                                        UrlConnectionSecurityDomainProvider urlConnectionSecurityDomainProvider) {
            super(privilegedUris, fallbackUris, urlConnectionExpiryCalculator,
                    urlConnectionSecurityDomainProvider);
        }

        @Override
        protected ModuleSource loadFromUri(URI uri, URI base, Object validator)
                throws IOException {
            // Loads the URI exactly as given, with no extra extension attempt, because resolve()
            // has already chosen the file.
            return loadFromActualUri(uri, base, validator);
        }

        /**
         * Lowercased suffix from the last dot of the whole URI string, dot included, so
         * classpath:q/Report.SQL gives .sql; null when there is no dot.
         */
        static String ext(URI uri) {
            String path = uri.toString().toLowerCase();
            int pos = path.lastIndexOf(".");
            if (pos != -1) return path.substring(pos);
            else return null;
        }

        static void closeInputStreamNoThrows(InputStream is) {
            try {
                if (is != null) is.close();
            } catch (Exception x) {
            }
        }

        /**
         * JSON-encodes the text into a quoted string literal, escaping quotes, backslashes and
         * line breaks, in a Context entered for this call and exited in finally.
         */
        static String stringify(String text) {
            Context cx = Context.enter();
            try {
                ScriptableObject scope = cx.initStandardObjects();
                Object jsObject = Context.javaToJS(text, scope);
                return (String) NativeJSON.stringify(cx, scope, jsObject,
                        null, null);
            } finally {
                Context.exit();
            }
        }

        /**
         * Reads UTF-8 in 4096-char chunks and returns the source module.exports = "..."; built
         * from the whole text; more than 1048576 characters raises IOException, and closing the
         * stream is left to the caller.
         */
        static Reader getPlainReader(InputStream is) throws IOException {
            InputStreamReader reader = new InputStreamReader(is, "utf-8");
            int BUF_SIZE = 4096;
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[BUF_SIZE];
            int readed = 0;
            do {
                int len = reader.read(buf, 0, buf.length);
                if (len < 0)
                    return new StringReader("module.exports = "
                            + stringify(sb.toString()) + ";");
                sb.append(buf, 0, len);
                readed += len;
                if (readed > 1048576) throw new IOException("too large.");
            } while (true);

        }

        /**
         * These are compared with the lowercased ext() result, so .TXT matches as well.
         */
        static final List<String> pt_ext_names = Arrays.asList(".sql", ".txt",
                ".html");

        @Override
        protected ModuleSource loadFromActualUri(URI uri, URI base,
                                                 Object validator) throws IOException {
            String extName = ext(uri);
            if (pt_ext_names.indexOf(extName) != -1) {
                // With a null base, the URI string is parsed on its own; classpath: URIs open
                // through the handler registered above.
                URL url = new URL(base == null ? null : base.toURL(),
                        uri.toString());
                URLConnection urlConnection = url.openConnection();
                InputStream is = null;
                try {
                    urlConnection.connect();
                    is = urlConnection.getInputStream();
                    Reader plain = getPlainReader(is);
                    // The text is already fully buffered, so the stream can be closed before the
                    // ModuleSource is built with a null security domain.
                    closeInputStreamNoThrows(is);
                    return new ModuleSource(plain, null, uri,
                            base, validator);
                } catch (java.io.FileNotFoundException e) {
                    // A missing file returns null, which tells the provider the module was not
                    // found.
                    return null;
                } catch (RuntimeException e) {
                    closeInputStreamNoThrows(is);
                    throw e;
                } catch (IOException e) {
                    closeInputStreamNoThrows(is);
                    throw e;
                }
            } else return super.loadFromActualUri(uri, base, validator);

        }

    }

}
