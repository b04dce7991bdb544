// Generate step of the Maven build (pom.xml): puts each Android archive's classes.jar on the class
// path, makes R and the resource APK with Debian's aapt, writes Robolectric's test_config.properties
// and gathers the sources that compile (src/main/java and stubs/lib, less the pom's build.excludes).
import java.util.zip.ZipFile
import org.apache.maven.artifact.handler.ArtifactHandler

def base = project.basedir
def target = new File(project.build.directory)
def jarHandler = session.container.lookup(ArtifactHandler, 'jar')

def unzip = { File zip, File dest ->
    new ZipFile(zip).withCloseable { z ->
        z.entries().each { e ->
            def out = new File(dest, e.name)
            if (e.directory) { out.mkdirs() } else {
                out.parentFile.mkdirs()
                out.withOutputStream { os -> os << z.getInputStream(e) }
            }
        }
    }
}

def resDirs = []
def packages = []
project.artifacts.findAll { it.type == 'aar' }.each { a ->
    def dir = new File(target, "aars/${a.groupId}-${a.artifactId}")
    if (!new File(dir, 'AndroidManifest.xml').exists()) {
        unzip(a.file, dir)
        // Debian's aapt reads neither <id name=".."/> nor the API 31 attr android:lStar.
        new File(dir, 'res').eachFileRecurse { f ->
            if (f.name.endsWith('.xml') && f.parentFile.name.startsWith('values')) {
                f.text = f.text.replaceAll(/<id name="([^"]+)"\s*\/>/, '<item type="id" name="$1"/>')
                        .readLines().findAll { !it.contains('android:lStar') }.join('\n')
            }
        }
    }
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    def res = new File(dir, 'res')
    // preference's resources need AppCompat's; its code reads none of them.
    if (a.scope != 'test' && a.artifactId != 'preference' && res.directory && res.list().length > 0) {
        resDirs << res
        packages << (new File(dir, 'AndroidManifest.xml').text =~ /package="([^"]+)"/)[0][1]
    }
}

// Sources.
def excludes = (project.properties['build.excludes'] ?: '').split(/\s+/).findAll { it }
def mainSrc = new File(target, 'main-src')
mainSrc.deleteDir()
// Classes of a file now excluded must not linger and hide its callers' errors.
new File(target, 'classes').deleteDir()
[new File(base, 'src/main/java'), new File(base, 'stubs/lib')].findAll { it.directory }.each { root ->
    root.eachFileRecurse { f ->
        def rel = base.toPath().relativize(f.toPath()).toString()
        if (f.file && !excludes.contains(rel)) {
            def out = new File(mainSrc, root.toPath().relativize(f.toPath()).toString())
            out.parentFile.mkdirs()
            out.bytes = f.bytes
        }
    }
}

// R and the resource APK.
def rDir = new File(target, 'generated-sources/r')
rDir.mkdirs()
def apk = new File(target, 'resources.ap_')
def cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay',
           '-J', rDir.path, '-M', new File(base, 'src/main/AndroidManifest.xml').path,
           '-S', new File(base, 'src/main/res').path]
resDirs.each { cmd += ['-S', it.path] }
def assets = new File(base, 'src/main/assets')
if (assets.directory && assets.list().length > 0) { cmd += ['-A', assets.path] }
cmd += ['-I', project.properties['framework.res'],
        '--extra-packages', packages.join(':'), '-F', apk.path]
def proc = cmd.execute()
def out = new StringBuilder(), err = new StringBuilder()
proc.waitForProcessOutput(out, err)
if (proc.exitValue() != 0) {
    throw new IllegalStateException("aapt failed:\n${out}\n${err}")
}

// Both compilers take their roots from here.
project.compileSourceRoots.clear()
[mainSrc, rDir].each { project.addCompileSourceRoot(it.path) }
project.testCompileSourceRoots.clear()
[new File(base, 'src/test/java'), new File(base, 'stubs/host')].each { project.addTestCompileSourceRoot(it.path) }

def config = new File(target, 'test-classes/com/android/tools/test_config.properties')
config.parentFile.mkdirs()
config.text = """android_merged_manifest=${new File(base, 'src/main/AndroidManifest.xml').path}
android_resource_apk=${apk.path}
android_custom_package=com.alranix.barsy.pos
"""
