// Build step (initialize): each AAR dependency is unpacked under target/aars and its resolved
// artifact pointed at classes.jar (jars in libs/ are added beside it), so that kapt, kotlinc,
// javac and Surefire get it on their class paths. The included main sources are linked into
// target/src-main: every file of src/main/java but those named in build-support/excluded.txt.
import org.apache.maven.artifact.DefaultArtifact
import org.apache.maven.artifact.handler.DefaultArtifactHandler
import java.nio.file.Files
import java.nio.file.Paths
import java.util.zip.ZipFile

def target = new File(project.build.directory)
def aarRoot = new File(target, 'aars')
aarRoot.mkdirs()
def jarHandler = new DefaultArtifactHandler('jar')
jarHandler.addedToClasspath = true
jarHandler.language = 'java'

def unzip = { File zip, File into ->
    def stamp = new File(into, '.unpacked')
    if (stamp.exists() && stamp.lastModified() >= zip.lastModified()) return
    into.deleteDir()
    into.mkdirs()
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            def out = new File(into, e.name)
            if (e.directory) { out.mkdirs(); return }
            out.parentFile.mkdirs()
            out.withOutputStream { os -> zf.getInputStream(e).withCloseable { os << it } }
        }
    }
    if (!new File(into, 'classes.jar').exists()) {
        // an AAR without code: an empty jar keeps the class path valid
        new java.util.jar.JarOutputStream(new FileOutputStream(new File(into, 'classes.jar'))).close()
    }
    stamp.text = ''
}

def listing = new StringBuilder()
def extra = []
project.artifacts.each { a ->
    if (a.type != 'aar' || a.file == null) return
    def dir = new File(aarRoot, "${a.groupId}-${a.artifactId}-${a.version}")
    unzip(a.file, dir)
    listing << "${dir.absolutePath}\t${a.scope}\n"
    a.file = new File(dir, 'classes.jar')
    a.artifactHandler = jarHandler
    def libs = new File(dir, 'libs')
    if (libs.isDirectory()) {
        libs.listFiles().findAll { it.name.endsWith('.jar') }.sort().eachWithIndex { jar, i ->
            def la = new DefaultArtifact(a.groupId, "${a.artifactId}-lib${i}", a.version, a.scope, 'jar', null, jarHandler)
            la.file = jar
            extra << la
        }
    }
}
if (extra) {
    def all = new LinkedHashSet(project.artifacts)
    all.addAll(extra)
    project.artifacts = all
}
new File(aarRoot, 'list.txt').text = listing.toString()

// The included sources (classes of an earlier build are dropped, so a file left out is never
// found compiled)
if (!session.goals.contains('surefire:test')) {  // `mvn initialize surefire:test` reruns tests as built
    new File(target, 'classes').deleteDir()
    new File(target, 'test-classes').deleteDir()
}
if (session.userProperties['kapt.phase'] != 'none' && !session.goals.contains('surefire:test')) {  // a quick compile without kapt keeps its last output
    new File(target, 'generated-sources/kapt').deleteDir()
    new File(target, 'kaptStubs').deleteDir()
}
def src = new File(project.basedir, 'src/main/java').toPath()
def farm = new File(target, 'src-main')
def excluded = new File(project.basedir, 'build-support/excluded.txt').readLines()
        .collect { it.trim() }.findAll { it && !it.startsWith('#') } as Set
farm.deleteDir()
Files.walk(src).each { p ->
    if (!Files.isRegularFile(p)) return
    def rel = src.relativize(p).toString()
    if (!(rel.endsWith('.kt') || rel.endsWith('.java'))) return
    if (excluded.contains('src/main/java/' + rel)) return
    def link = farm.toPath().resolve(rel)
    Files.createDirectories(link.parent)
    Files.createSymbolicLink(link, p.toAbsolutePath())
}
