#!/usr/bin/python3
"""Writes the two ONNX models the SDK loads from src/main/assets/. They are small untrained stand-ins
whose logits follow simple statistics of the input pixels; each takes float [1,3,224,224] (RGB planes,
values 0..1) and gives float logits [1,2] (opset 13, IR version 8, for ONNX Runtime 1.20).

mobilenetv3_ines_fp32.onnx (INE side; index 0 BACK, 1 FRONT):
  column profile p[x] = mean over channels and rows; the front of the card carries the holder's photo
  on its left, so FRONT - BACK = 2 * SIDE_GAIN * (mean of the right half of p - mean of the left half):
  a darker left half reads as FRONT, a darker right half as BACK.
squeezenet_new_fp32.onnx (document type; index 0 INE_IFE, 1 PASSPORT):
  row profile r[y] and column profile c[x] (means over channels and the other axis); the spread
  (mean absolute deviation) of each tells how far the document spans the frame's height and width:
  a wide card (INE/IFE) moves the row profile more, a tall passport page the column profile.
  PASSPORT - INE_IFE = 2 * TYPE_GAIN * (spread(c) - spread(r)).

  /usr/bin/python3 tools/make_models.py [ASSETS_DIR]   (Debian's python3-onnx)
"""
import os
import sys

import onnx
from onnx import TensorProto, helper

SIZE = 224
SIDE_GAIN = 40.0
TYPE_GAIN = 40.0


def save(graph, path):
    model = helper.make_model(graph, producer_name='make_models', opset_imports=[helper.make_opsetid('', 13)])
    model.ir_version = 8
    onnx.checker.check_model(model)
    onnx.save(model, path)
    print(path, len(model.SerializeToString()), 'bytes')


def io():
    return ([helper.make_tensor_value_info('input', TensorProto.FLOAT, [1, 3, SIZE, SIZE])],
            [helper.make_tensor_value_info('logits', TensorProto.FLOAT, [1, 2])])


def side_model(path):
    half = SIZE // 2
    weights = []  # [SIZE, 2], row-major: (BACK, FRONT) weight of each column
    for x in range(SIZE):
        w = SIDE_GAIN / half
        weights += [w, -w] if x < half else [-w, w]
    inputs, outputs = io()
    graph = helper.make_graph(
        [helper.make_node('ReduceMean', ['input'], ['columns'], axes=[1, 2], keepdims=0),    # [1, SIZE]
         helper.make_node('MatMul', ['columns', 'W'], ['logits'])],
        'ines_side_standin', inputs, outputs,
        initializer=[helper.make_tensor('W', TensorProto.FLOAT, [SIZE, 2], weights)])
    save(graph, path)


def type_model(path):
    inputs, outputs = io()
    nodes = []
    for name, axes in (('rows', [1, 3]), ('cols', [1, 2])):
        nodes += [
            helper.make_node('ReduceMean', ['input'], [name], axes=axes, keepdims=0),         # [1, SIZE]
            helper.make_node('ReduceMean', [name], [name + '_mean'], axes=[1], keepdims=1),   # [1, 1]
            helper.make_node('Sub', [name, name + '_mean'], [name + '_dev']),
            helper.make_node('Abs', [name + '_dev'], [name + '_abs']),
            helper.make_node('ReduceMean', [name + '_abs'], [name + '_spread'], axes=[1], keepdims=1),
        ]
    nodes += [
        helper.make_node('Concat', ['rows_spread', 'cols_spread'], ['spreads'], axis=1),     # [1, 2]
        helper.make_node('MatMul', ['spreads', 'W'], ['logits']),
    ]
    # (INE_IFE, PASSPORT) weights of the row spread, then of the column spread
    weights = [TYPE_GAIN, -TYPE_GAIN,
               -TYPE_GAIN, TYPE_GAIN]
    graph = helper.make_graph(nodes, 'document_type_standin', inputs, outputs,
                              initializer=[helper.make_tensor('W', TensorProto.FLOAT, [2, 2], weights)])
    save(graph, path)


if __name__ == '__main__':
    out = sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'assets')
    side_model(os.path.join(out, 'mobilenetv3_ines_fp32.onnx'))
    type_model(os.path.join(out, 'squeezenet_new_fp32.onnx'))
