/*
 * Small java.io helpers that create a missing file, copy an InputStream into a file, report a
 * file's length, append text, and list a directory by modification time. writeStream lets I/O
 * errors reach the caller, while copyStream reports a failure by returning false.
 */
package com.mitezo.pantieskt.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object FileUtil {

// 创建文件
fun createFile(fileName: String) {
    val file = File(fileName)
    if (!file.exists()) {
        file.createNewFile()
    }
}

/**
 * 将Stream写入文本文件
 *
 * @param fileName  写入的文件路径
 * @param ins       写入文件流
 */
@Throws(IOException::class)
fun writeStream(fileName: String, ins: InputStream) {

    val fos = FileOutputStream(fileName)

    val buffer = ByteArray(1024 * 4)
    try {
        var len: Int = ins.read(buffer)
        // Read and write errors reach the caller; the streams are closed either way.
        while (len != -1) {
            fos.write(buffer, 0, len)
            len = ins.read(buffer)
        }
    } finally {
        fos.flush()
        ins.close()
        fos.close()
    }

}

/**
 * 文件长度
 */
 fun getFileLength(file: File) : Long {
    // -1 marks a missing file, which keeps it apart from an existing empty file's 0.
    return if (file.exists().not()) -1L else file.length()
}

/**
 * 拷贝流
 */
fun copyStream(src: InputStream, dest: File) : Boolean {
    // Returns false instead of throwing on any failure; both streams are closed either way.
    var fos: FileOutputStream? = null
    return try {
        fos = FileOutputStream(dest)
        val buffer = ByteArray(1024)
        var length: Int
        while (-1 != src.read(buffer).also { length = it }) {
            fos.write(buffer, 0, length)
        }
        src.close()
        fos.flush()
        fos.close()
        true
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        false
    } finally {
        src.close()
        fos?.close()
    }
}

fun appendToFile(file: File, text: String) {
    createFile(file.absolutePath)
    file.appendText(text)
}

fun listFilesNewestFirst(dir: File): Array<File>? {
    if (!dir.exists()) {
        return null
    }
    // listFiles gives null for a non-directory or an I/O error; an empty directory also returns
    // null below, never an empty array.
    val files = dir.listFiles() ?: return null
    if (files.isNotEmpty()) {
        if (files.size > 1) {
            // Sorted ascending by lastModified and then reversed, so index 0 holds the newest
            // file.
            files.sortBy { it.lastModified() }
        }
        files.reverse()
        return files
    }
    return null
}
}
