package ru.alneria.sdk.androidauto

import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLSurface
import android.opengl.GLES11Ext
import android.opengl.GLES20
import android.opengl.GLUtils
import android.opengl.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.Surface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * Composes several input surfaces and the copyright logo onto the head unit surface with OpenGL ES
 * 2.0 on its own render thread.
 *
 * It creates [renderResultCount] input surfaces of [containerSize]; they are drawn in order, so
 * surface 0 is at the bottom and each next one is blended over it, and the copyright bitmap goes on
 * top. Callbacks run on [handler].
 */
internal class GLESRenderer(
    private val renderResultCount: Int,
    private val containerSurface: Surface,
    private val containerSize: Size,
    private val callback: Callback,
    private val handler: Handler,
) {
    /**
     * Every method is posted to handler. Exactly one of the two readiness methods fires per
     * renderer, while onRenderException may fire for each failed frame.
     */
    interface Callback {
        fun onInputSurfacesReady(surfaces: List<Surface>)
        fun onInputSurfacesReadyException(exception: Exception)
        fun onRenderException(exception: Exception)
    }

    /**
     * Started at construction; the thread lives until releaseAndJoinRenderThread quits it.
     */
    private val renderThread = HandlerThread("GLESRenderer").apply { start() }
    private val renderHandler = Handler(renderThread.looper)

    // Everything below is used on the render thread only.
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglSurface: EGLSurface = EGL14.EGL_NO_SURFACE
    private var externalProgram = 0
    private var bitmapProgram = 0
    private val inputTextures = IntArray(renderResultCount)
    private val surfaceTextures = ArrayList<SurfaceTexture>(renderResultCount)
    private val inputSurfaces = ArrayList<Surface>(renderResultCount)
    private val texMatrix = FloatArray(16)
    private var copyrightTexture = 0
    private var copyrightSize: Size? = null
    private var copyrightPosition = Point(0, 0)
    /**
     * Set when a redraw is queued and cleared when it runs, so a burst of frame callbacks between
     * two draws yields a single render.
     */
    private var renderPending = false
    private var released = false

    init {
        // Setup runs on the render thread because eglMakeCurrent makes the context current on the
        // calling thread, and every later GL call here must run on that same thread.
        renderHandler.post {
            try {
                setUpGl()
                repeat(renderResultCount) { index ->
                    val texture = SurfaceTexture(inputTextures[index])
                    // Producers get buffers of the container size by default, so every input
                    // matches the output viewport.
                    texture.setDefaultBufferSize(containerSize.width, containerSize.height)
                    // Frame callbacks are delivered on renderHandler, which keeps requestRender
                    // and its flag on the render thread.
                    texture.setOnFrameAvailableListener({ requestRender() }, renderHandler)
                    surfaceTextures.add(texture)
                    inputSurfaces.add(Surface(texture))
                }
                // A copy is posted, so the callback's list does not change when release clears
                // inputSurfaces.
                val surfaces = inputSurfaces.toList()
                handler.post { callback.onInputSurfacesReady(surfaces) }
            } catch (e: Exception) {
                handler.post { callback.onInputSurfacesReadyException(e) }
            }
        }
    }

    /**
     * Sets the copyright image drawn over the inputs, or removes it with a null bitmap. The position
     * is the logo's lower-left corner in pixels, counted from the lower-left corner of the surface.
     */
    fun setCopyright(bitmap: Bitmap?, position: Point) {
        renderHandler.post {
            // After release no context exists, so the new bitmap is ignored.
            if (released) return@post
            // Copied, so later changes to the caller's Point do not move the logo.
            copyrightPosition = Point(position)
            if (copyrightTexture != 0) {
                GLES20.glDeleteTextures(1, intArrayOf(copyrightTexture), 0)
                copyrightTexture = 0
            }
            copyrightSize = null
            if (bitmap != null && !bitmap.isRecycled) {
                copyrightTexture = createTexture(GLES20.GL_TEXTURE_2D)
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0)
                copyrightSize = Size(bitmap.width, bitmap.height)
            }
            requestRender()
        }
    }

    /**
     * Releases the GL resources on the render thread and waits until that thread has ended; no frame
     * is drawn after this returns.
     */
    fun releaseAndJoinRenderThread() {
        // release is queued behind any pending work, quitSafely lets already-due messages run, and
        // join blocks until the thread ends. Calling this on the render thread itself would
        // therefore wait forever.
        renderHandler.post { release() }
        renderThread.quitSafely()
        renderThread.join()
    }

    private fun requestRender() {
        if (renderPending || released) return
        renderPending = true
        renderHandler.post {
            renderPending = false
            // eglSurface is still NO_SURFACE when setup failed or release has run, so no draw is
            // tried without a surface.
            if (released || eglSurface == EGL14.EGL_NO_SURFACE) return@post
            try {
                render()
            } catch (e: Exception) {
                // Errors are reported per frame, and the next requested frame still tries to
                // render.
                handler.post { callback.onRenderException(e) }
            }
        }
    }

    private fun render() {
        GLES20.glViewport(0, 0, containerSize.width, containerSize.height)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT)
        // Premultiplied-alpha blending: the source keeps its colour and the destination is scaled
        // by one minus source alpha, so a later input covers earlier ones wherever it is opaque.
        GLES20.glEnable(GLES20.GL_BLEND)
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA)

        surfaceTextures.forEachIndexed { index, texture ->
            texture.updateTexImage()
            texture.getTransformMatrix(texMatrix)
            // texMatrix is overwritten for each input; each draw reads it right after it is
            // filled.
            drawQuad(externalProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, inputTextures[index], FULL_SCREEN, texMatrix)
        }

        copyrightSize?.let { size ->
            val width = containerSize.width.toFloat()
            val height = containerSize.height.toFloat()
            // Pixels map to clip space as 2*p/size - 1. For example, on a 1000-pixel-wide surface,
            // a 200-wide logo at x 100 spans -0.8 to -0.4.
            val left = 2f * copyrightPosition.x / width - 1f
            val bottom = 2f * copyrightPosition.y / height - 1f
            val right = 2f * (copyrightPosition.x + size.width) / width - 1f
            val top = 2f * (copyrightPosition.y + size.height) / height - 1f
            // Bitmap rows start at the top, so the top edge of the quad takes texture row 0.
            val quad = floatArrayOf(
                left, bottom, 0f, 1f,
                right, bottom, 1f, 1f,
                left, top, 0f, 0f,
                right, top, 1f, 0f,
            )
            // The logo quad already carries final texture coordinates, so an identity texture
            // matrix passes them through unchanged.
            Matrix.setIdentityM(IDENTITY, 0)
            drawQuad(bitmapProgram, GLES20.GL_TEXTURE_2D, copyrightTexture, quad, IDENTITY)
        }

        // Presents the composed frame. A failure throws, and requestRender reports that through
        // onRenderException.
        if (!EGL14.eglSwapBuffers(eglDisplay, eglSurface)) {
            throw RuntimeException("eglSwapBuffers failed: 0x" + Integer.toHexString(EGL14.eglGetError()))
        }
    }

    private fun drawQuad(program: Int, target: Int, texture: Int, vertices: FloatArray, matrix: FloatArray) {
        GLES20.glUseProgram(program)
        val buffer = floatBuffer(vertices)
        val position = GLES20.glGetAttribLocation(program, "aPosition")
        val texCoord = GLES20.glGetAttribLocation(program, "aTexCoord")
        buffer.position(0)
        // The stride is 16 bytes, four floats per vertex: the position reads floats 0–1, and after
        // the buffer moves to 2 the texture coordinates read floats 2–3.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, buffer)
        GLES20.glEnableVertexAttribArray(position)
        buffer.position(2)
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, buffer)
        GLES20.glEnableVertexAttribArray(texCoord)
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, matrix, 0)
        // Texture unit 0 is bound and the sampler uniform set to 0, so the shader samples this
        // texture.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0)
        GLES20.glBindTexture(target, texture)
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 0)
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(position)
        GLES20.glDisableVertexAttribArray(texCoord)
    }

    private fun setUpGl() {
        // Each check() throws IllegalStateException with its message, which the init block turns
        // into onInputSurfacesReadyException.
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        check(eglDisplay != EGL14.EGL_NO_DISPLAY) { "no EGL display" }
        val version = IntArray(2)
        check(EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) { "eglInitialize failed" }
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        val attributes = intArrayOf(
            EGL14.EGL_RED_SIZE, 8,
            EGL14.EGL_GREEN_SIZE, 8,
            EGL14.EGL_BLUE_SIZE, 8,
            EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
            EGL14.EGL_NONE
        )
        check(EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
            "no EGL config"
        }
        eglContext = EGL14.eglCreateContext(
            eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0
        )
        check(eglContext != EGL14.EGL_NO_CONTEXT) { "eglCreateContext failed" }
        // The window surface wraps the containerSurface given to the constructor, so frames land
        // on it.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], containerSurface, intArrayOf(EGL14.EGL_NONE), 0)
        check(eglSurface != EGL14.EGL_NO_SURFACE) { "eglCreateWindowSurface failed" }
        check(EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) { "eglMakeCurrent failed" }

        externalProgram = createProgram(VERTEX_SHADER, EXTERNAL_FRAGMENT_SHADER)
        bitmapProgram = createProgram(VERTEX_SHADER, BITMAP_FRAGMENT_SHADER)
        repeat(renderResultCount) { inputTextures[it] = createTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES) }
    }

    private fun release() {
        // Set first, so frame callbacks queued behind release find it and return.
        released = true
        // SurfaceTextures are released while the context is still current.
        surfaceTextures.forEach { it.release() }
        surfaceTextures.clear()
        inputSurfaces.clear()
        // GL calls are skipped when setup never got a display.
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            GLES20.glDeleteTextures(renderResultCount, inputTextures, 0)
            if (copyrightTexture != 0) GLES20.glDeleteTextures(1, intArrayOf(copyrightTexture), 0)
            GLES20.glDeleteProgram(externalProgram)
            GLES20.glDeleteProgram(bitmapProgram)
            // The context is detached from this thread before the surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            if (eglSurface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(eglDisplay, eglSurface)
            if (eglContext != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        // Resetting the handles lets a second release skip all GL work.
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglSurface = EGL14.EGL_NO_SURFACE
    }

    private fun createTexture(target: Int): Int {
        val textures = IntArray(1)
        GLES20.glGenTextures(1, textures, 0)
        // Leaves the new texture bound to target; setCopyright relies on that for texImage2D.
        GLES20.glBindTexture(target, textures[0])
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE)
        GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE)
        return textures[0]
    }

    private fun createProgram(vertexSource: String, fragmentSource: String): Int {
        val program = GLES20.glCreateProgram()
        GLES20.glAttachShader(program, compileShader(GLES20.GL_VERTEX_SHADER, vertexSource))
        GLES20.glAttachShader(program, compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource))
        GLES20.glLinkProgram(program)
        val status = IntArray(1)
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0)
        // A link or compile failure throws with the GL info log, and that reaches
        // onInputSurfacesReadyException through setup.
        check(status[0] == GLES20.GL_TRUE) { "program link failed: " + GLES20.glGetProgramInfoLog(program) }
        return program
    }

    private fun compileShader(type: Int, source: String): Int {
        val shader = GLES20.glCreateShader(type)
        GLES20.glShaderSource(shader, source)
        GLES20.glCompileShader(shader)
        val status = IntArray(1)
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0)
        check(status[0] == GLES20.GL_TRUE) { "shader compile failed: " + GLES20.glGetShaderInfoLog(shader) }
        return shader
    }

    /**
     * Direct buffer in native order, so GL can read vertex data from client memory; the position
     * is reset to 0 after filling.
     */
    private fun floatBuffer(values: FloatArray): FloatBuffer =
        ByteBuffer.allocateDirect(values.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer().apply {
            put(values)
            position(0)
        }

    private companion object {
        // x, y, s, t of a triangle strip over the whole surface.
        val FULL_SCREEN = floatArrayOf(
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
        )
        val IDENTITY = FloatArray(16)

        /**
         * Shared by both programs: passes clip-space positions through unchanged and transforms
         * texture coordinates by uTexMatrix.
         */
        const val VERTEX_SHADER = """
            attribute vec4 aPosition;
            attribute vec4 aTexCoord;
            uniform mat4 uTexMatrix;
            varying vec2 vTexCoord;
            void main() {
                gl_Position = aPosition;
                vTexCoord = (uTexMatrix * aTexCoord).xy;
            }
        """
        const val EXTERNAL_FRAGMENT_SHADER = """
            #extension GL_OES_EGL_image_external : require
            precision mediump float;
            uniform samplerExternalOES uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
        const val BITMAP_FRAGMENT_SHADER = """
            precision mediump float;
            uniform sampler2D uTexture;
            varying vec2 vTexCoord;
            void main() {
                gl_FragColor = texture2D(uTexture, vTexCoord);
            }
        """
    }
}
